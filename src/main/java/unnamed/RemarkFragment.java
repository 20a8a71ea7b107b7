/*
 * One ListView page of remark suggestions, filled by a raw SQL query on record_table. newInstance
 * picks the scope: page position 1 is limited to one subcategory, and any other page searches
 * every remark. setRemark reruns the query each time the typed text changes. Tapping a row passes
 * that text to the hosting BaseAddRemarkActivity, which must be the activity.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jaldavel.addnewrecord.BaseAddRemarkActivity;

/**
 * One page of the remark editor: earlier remarks (of all records, or of the records of one
 * subcategory) that contain the typed text, newest first. A tap puts one into the editor.
 */
public class RemarkFragment extends Fragment {
    private ArrayAdapter<String> adapter;

    /**
     * Page 1 lists the remarks of subcategoryName; any other page lists all remarks.
     */
    public static RemarkFragment newInstance(String remark, int position, String subcategoryName) {
        RemarkFragment fragment = new RemarkFragment();
        Bundle args = new Bundle();
        args.putString("remark", remark);
        // Storing null for the subcategory is what tells setRemark to drop the subcategory clause.
        // For example, position 0 with subcategoryName set still searches every remark.
        args.putString("subcategory", position == 1 ? subcategoryName : null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((BaseAddRemarkActivity) getActivity()).setRemarkText(adapter.getItem(position));
            }
        });
        // The initial search runs only once the adapter exists, using the text given to
        // newInstance.
        setRemark(getArguments().getString("remark"));
        return list;
    }

    /**
     * Lists the remarks that contain the text (all of them for an empty text).
     */
    public void setRemark(String remark) {
        // Calls made before onCreateView have no adapter to fill, so they do nothing.
        if (adapter == null) {
            return;
        }
        String subcategory = getArguments().getString("subcategory");
        // A null remark becomes "%%", which matches every non-empty remark. Typing "tax" gives
        // "%tax%".
        String like = "%" + (remark == null ? "" : remark) + "%";
        // GROUP BY removes repeated remarks, and ORDER BY MAX(_id) DESC puts the most recently
        // used text first. At most 50 rows are returned, and empty remarks are left out.
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(
                "SELECT remark FROM record_table r WHERE remark LIKE ? AND remark <> ''"
                        + (subcategory == null ? "" : " AND sub_category IN (SELECT _id FROM subcategory_table WHERE subcategory = ?)")
                        + " GROUP BY remark ORDER BY MAX(r._id) DESC LIMIT 50",
                subcategory == null ? new String[]{like} : new String[]{like, subcategory});
        adapter.clear();
        while (cursor.moveToNext()) {
            adapter.add(cursor.getString(0));
        }
        cursor.close();
    }
}
