/*
 * Supplies a sticky-header grid of category icons. It holds one flat list of IconItem, split into
 * sections by HeaderItem. The grid library calls getNumHeaders and getCountForHeader to learn how
 * many consecutive icons form each section, then calls getHeaderView and getView to draw them.
 * Each icon bitmap is loaded from app assets by name whenever a cell is bound.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavel.android.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.List;

/**
 * provide custom view for category expenditure icon image, view icon etc.
 */
public class CategoryIconAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    /**
     * The header_desiredPosition values serve as section sizes and should add up to icons.size().
     * For example, headers of 4 and 6 split a 10-icon list into two sections.
     */
    private final List<HeaderItem> headers;
    private final List<IconItem> icons;
    Context context;
    private LayoutInflater inflater;

    public CategoryIconAdapter(Context context, List<HeaderItem> headers, List<IconItem> icons) {
        this.headers = headers;
        this.icons = icons;
        this.context = context;
        this.inflater = LayoutInflater.from(context);

    }

    public int getCount() {
        return icons.size();
    }

    public Object getItem(int position) {
        return getIconItem(position);
    }

    public IconItem getIconItem(int position) {
        return icons.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is reused when one is given. The label and bitmap are reset on every call, so a
     * recycled cell shows the current item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.category_icon_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        ImageView imageView = (ImageView) convertView.findViewById(android.R.id.icon1);

        textView.setText(icons.get(position).label);
        imageView.setImageBitmap(MoneyUtils.loadAssetBitmap(context, icons.get(position).iconName));

        return convertView;
    }

    public int getCountForHeader(int section) {
        // The header's header_desiredPosition field is returned as the number of items in this
        // section.
        return headers.get(section).header_desiredPosition;
    }

    public int getNumHeaders() {
        return headers.size();
    }

    public View getHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.category_icon_header, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        // Logs the section index each time a header is bound.
        Log.d("headers", section + "");
        textView.setText(headers.get(section).title);

        return convertView;
    }


    public static class HeaderItem {

        String title;
        /**
         * Read as this section's item count by getCountForHeader.
         */
        int header_desiredPosition;

        public HeaderItem(String title, int header_desiredPosition) {
            super();
            this.title = title;
            this.header_desiredPosition = header_desiredPosition;

        }

    }

    public static class IconItem {
        String label;
        /**
         * Asset name passed to MoneyUtils.loadAssetBitmap.
         */
        String iconName;

        public IconItem(String label, String iconName) {
            super();
            this.label = label;
            this.iconName = iconName;
        }

    }
}
