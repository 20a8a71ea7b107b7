/*
 * A callback for a tapped ComicSection.
 */
package unnamed;

/** A tap on a section of a book's section list. */
public interface SectionClickListener {
    void onSectionSelected(ComicBook.ComicSection section);
}
