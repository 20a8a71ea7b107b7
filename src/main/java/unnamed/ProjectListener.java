/*
 * Routes a BaseRecyclerAdapter row tap to onProjectSelected by casting the item to Project.
 */
package unnamed;

/**
 * A project picked in the share-link project list; rows reach it through BaseRecyclerAdapter.
 */
public interface ProjectListener extends BaseRecyclerAdapter.ItemListener {
    void onProjectSelected(Project project);

    @Override
    default void onItemClick(Object item) {
        // The cast throws ClassCastException if the adapter holds items that are not Projects.
        onProjectSelected((Project) item);
    }
}
