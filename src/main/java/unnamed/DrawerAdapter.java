/*
 * Adapts a list of DrawerItem objects to navigation drawer rows, inflating drawer_list_item only
 * when no recycled view is offered. Items with a nonzero icon become full-height selectable rows,
 * and items with icon 0 become 25-pixel rows in the divider color. The row id reported is the
 * item's own id, not its position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavel.android.R;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DrawerItem> items;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_list_item, null);
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

        // Height and background are reset on every bind because a recycled view may come from a
        // divider row that was shrunk to 25 pixels.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        int iconRes = 0;
        iconRes = items.get(position).getIconRes();

        if (iconRes != 0) {
            imgIcon.setImageResource(iconRes);
            convertView.setBackgroundResource(R.drawable.list_selector);
            imgIcon.setVisibility(View.VISIBLE);

        } else {

            // 25 is a raw pixel height, not dp, so the divider's size varies with screen density.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,25));
            convertView.setBackgroundResource(R.color.list_divider);
            imgIcon.setVisibility(View.GONE);
        }

        txtTitle.setText(items.get(position).getTitle());

        boolean b = items.get(position).hasCounter();
        // The counter text is set only when hasCounter is true; otherwise the counter view is
        // hidden with GONE.
        if (b == true) {
            txtCount.setText(items.get(position).getCounterText());
        } else txtCount.setVisibility(View.GONE);

        return convertView;
    }
}
