/*
 * Dialog listing one checkable row per preference key, with its label and icon. When OK is
 * pressed, it saves the checked states as booleans in the default SharedPreferences. The checked
 * list is the shared state: loadPreferences fills it (unset keys count as true), the master
 * checkbox and row clicks change it, RowHolder.bind reads it, and OK writes it back by index.
 * Cancel leaves preferences untouched, and both buttons notify the optional FilterListener and
 * then dismiss.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaldavel.android.R;
import com.jaldavel.android.TouchInterceptor;

import java.util.ArrayList;
import java.util.List;

public class FilterDialog extends Dialog {

    Context context;
    FilterAdapter adapter;
    ListView listView;
    /**
     * One entry per key, in prefKeys order; index i is row i.
     */
    List<Boolean> checked = new ArrayList<Boolean>();
    /**
     * labelIds, iconIds and prefKeys are parallel. The first two need at least prefKeys.length
     * entries, because bind indexes them for every row getCount reports.
     */
    int[] labelIds;
    int[] iconIds;
    String[] prefKeys;

    public FilterDialog(Context context, int layoutId,
                        String[] prefKeys, int[] labelIds, int[] iconIds, final FilterListener listener) {
        // The int goes to Dialog as its theme resource; the content view comes from
        // account_filter_dialog below.
        super(context, layoutId);

        this.context = context;
        this.prefKeys = prefKeys;
        this.labelIds = labelIds;
        this.iconIds = iconIds;
        View mainView = LayoutInflater.from(context).inflate(R.layout.account_filter_dialog, null);
        TextView title = (TextView) mainView.findViewById(R.id.title);
        title.setText(R.string.field_selection);

        // The layout must declare a TouchInterceptor with id account_list, or this cast fails.
        listView = (TouchInterceptor) mainView.findViewById(R.id.account_list);
        adapter = new FilterAdapter(context);
        // Fills checked before the adapter is attached, so the first getView finds a value for
        // every row.
        adapter.loadPreferences(mainView);
        listView.setAdapter(adapter);
        setContentView(mainView);
        // Listeners are set last because the master checkbox handler reads adapter.getCount.
        setupListeners(mainView, listener);
    }

    void setupListeners(View mainView, final FilterListener listener) {

        CheckBox checkBox = (CheckBox) mainView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Rebuilt rather than updated in place: with three keys, unticking the master box
                // gives [false, false, false].
                checked.clear();
                for (int i = 0; i < adapter.getCount(); i++) {
                    checked.add(b);
                }
                // Forces visible rows to rebind and show the new states.
                adapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    Boolean oldValue = checked.get(i);
                    checked.set(i, !oldValue);

                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println(e);
                    Log.e("xxxxxException!!!", e.toString());
                }
            }

        });
        Button Cancel = (Button) mainView.findViewById(R.id.Cancel);
        final Button OK = (Button) mainView.findViewById(R.id.OK);

        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
                FilterDialog.this.dismiss();
            }
        });

        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences share =
                        PreferenceManager.getDefaultSharedPreferences(context);
                // Each key gets its own edit and synchronous commit. checked has prefKeys.length
                // entries from loadPreferences or the master checkbox, so every index exists.
                for (int i = 0; i < prefKeys.length; i++) {
                    share.edit().putBoolean(prefKeys[i], checked.get(i)).commit();
                }
                if (listener != null) {
                    listener.onOK();
                }
                FilterDialog.this.dismiss();
            }
        });
    }

    /**
     * A non-static inner class that reads the dialog's context, prefKeys, checked, labelIds and
     * iconIds; its constructor argument is ignored.
     */
    public class FilterAdapter extends BaseAdapter {

        public FilterAdapter(Context c) {
        }

        public void loadPreferences(View mainView) {
            SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);

            checked.clear();
            for (int i = 0; i < prefKeys.length; i++) {
                // Keys never saved default to true, so on first open every row is ticked.
                boolean val = share.getBoolean(prefKeys[i], true);
                checked.add(val);
            }

        }


        public int getCount() {
            return prefKeys.length;
        }

        /**
         * Rows carry no data object; the position itself is the item and the id.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            View mainView = convertView;
            // A view is inflated only when none is recycled, and its RowHolder is stored in the
            // tag. Reused views skip the six findViewById lookups.
            if (mainView == null) {
                LayoutInflater li = LayoutInflater.from(context);

                mainView = li.inflate(R.layout.general_dialog_listview_row, null);
                holder = new RowHolder();
                holder.idText = (TextView) mainView.findViewById(R.id.item_id);
                holder.nameText = (TextView) mainView.findViewById(R.id.name);
                holder.icon = (ImageView) mainView.findViewById(R.id.icon);
                holder.radioGroup = (RadioGroup) mainView.findViewById(R.id.radio_group);
                holder.radioButton = (RadioButton) mainView.findViewById(R.id.radio);
                holder.checkBox = (CheckBox) mainView.findViewById(R.id.checkbox);

                mainView.setTag(holder);
            } else {
                holder = (RowHolder) mainView.getTag();
            }

            holder.bind(position);
            return mainView;
        }

        class RowHolder {
            TextView idText;
            TextView nameText;
            ImageView icon;
            RadioGroup radioGroup;
            RadioButton radioButton;
            CheckBox checkBox;


            /**
             * Every row shows its icon and checkbox and hides the radio group, whatever a recycled
             * view showed before.
             */
            void bind(int position) {
                int labelId = labelIds[position];
                int iconId = iconIds[position];

                nameText.setText(context.getResources().getText(labelId));
                icon.setImageDrawable(context.getResources().getDrawable(iconId));
                icon.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);

                // If checked has no entry for this position, the row shows as ticked.
                boolean val = true;
                try {
                    val = checked.get(position);
                } catch (Exception e) {
                }
                checkBox.setChecked(val);
            }
        }
    }

    /**
     * onOK is called after every key has been written; onCancel is called without writing
     * anything.
     */
    public interface FilterListener {
        void onOK();

        void onCancel();
    }
}
