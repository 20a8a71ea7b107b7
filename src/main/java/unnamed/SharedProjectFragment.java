/*
 * Reads the visible shared projects from the database each time the view is built and shows them
 * in a multiple-choice ListView. Projects are matched to the preselected ones by row id, which
 * TimestampedText carries as its timestamp. After each tap the whole checked set is rebuilt from
 * the list's check states and passed on. The listener therefore always gets the full selection,
 * not a single change.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The projects of the shared accounts (shared_project_table), each with a check box; every change
 * hands the checked projects to the listener. The projects given to newInstance start checked.
 */
public class SharedProjectFragment extends Fragment {

    public interface Listener {
        void onProjectsSelected(List<TimestampedText> projects);
    }

    private Listener listener;

    public static SharedProjectFragment newInstance(List<TimestampedText> selected) {
        SharedProjectFragment fragment = new SharedProjectFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because Bundle arguments need a Serializable; a null list stays
        // null and checks nothing.
        args.putSerializable("selected", selected != null ? new ArrayList<>(selected) : null);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private static List<TimestampedText> loadSharedProjects() {
        List<TimestampedText> projects = new ArrayList<>();
        // Reads only rows with hidden = 0, in order_no order; the query runs on the calling
        // thread, which is the main thread when onCreateView calls it.
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(
                "SELECT _id, project_name FROM shared_project_table WHERE hidden = ? ORDER BY order_no", new String[]{"0"});
        while (c.moveToNext()) {
            projects.add(new TimestampedText(c.getInt(0), c.getString(1)));
        }
        c.close();
        return projects;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<TimestampedText> projects = loadSharedProjects();
        List<String> names = new ArrayList<>();
        for (TimestampedText p : projects) names.add(p.getText());
        final ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        // Ids in the stored selection that are no longer among the visible projects are skipped
        // without error.
        Serializable selected = getArguments().getSerializable("selected");
        if (selected != null) {
            for (TimestampedText s : (List<TimestampedText>) selected) {
                for (int i = 0; i < projects.size(); i++) {
                    if (projects.get(i).getTimestamp() == s.getTimestamp()) list.setItemChecked(i, true);
                }
            }
        }
        // In multiple-choice mode the ListView toggles the row's check before calling this, so
        // isItemChecked already shows the new state.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<TimestampedText> checked = new ArrayList<>();
                for (int i = 0; i < projects.size(); i++) {
                    if (list.isItemChecked(i)) checked.add(projects.get(i));
                }
                // The preset checks are not reported until the first tap.
                if (listener != null) listener.onProjectsSelected(checked);
            }
        });
        return list;
    }
}
