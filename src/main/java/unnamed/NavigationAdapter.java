/*
 * Binds a list of NavItem label and icon pairs into one inflated row layout, for both the
 * collapsed row and each drop-down entry. The collapsed row uses 2 dp padding and hides the icon.
 * Drop-down rows use 10 dp padding and set the icon image only when its resource id is nonzero.
 * Rows passed back as convertView are reused, so each bind sets the padding and text again.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavel.android.R;

import java.util.ArrayList;

public class NavigationAdapter extends BaseAdapter {

	/**
	 * The caller's list is kept by reference, so later changes to it show up in getCount and
	 * getItem.
	 */
	private ArrayList<NavItem> mListNavItems;
	private Context mContext;
	/**
	 * Both views are overwritten on every bind and only hold the views of the most recently bound
	 * row.
	 */
	private ImageView icon;
	private TextView title;
    /**
     * Both paddings are in dp; AppUtils.dpToPx converts them on each bind, and the int cast drops
     * any fractional pixel.
     */
    final int smallPadding = 2;
    final int largePadding = 10;
	
	public NavigationAdapter(Context context, ArrayList<NavItem> navItems) {
		mListNavItems = navItems;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mListNavItems.size();
	}

	@Override
	public Object getItem(int index) {
		return mListNavItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so an item's id changes if the list is reordered.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View view;
		// A new row is inflated with attachToRoot false so the parent adds it itself; otherwise
		// the recycled row is rebound.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.list_item_title_navigation, parent, false);
		} else {
			view = convertView;
		}

        icon = (ImageView) view.findViewById(R.id.imgIcon);
        title = (TextView) view.findViewById(R.id.txtTitle);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.layout);
        int smallPaddingInPixels = (int) AppUtils.dpToPx(smallPadding, mContext);
        rl.setPadding(smallPaddingInPixels, smallPaddingInPixels, smallPaddingInPixels, smallPaddingInPixels);
        icon.setImageResource(mListNavItems.get(index).getIconRes());
        // The collapsed row shows only the title; the image is still assigned but stays hidden.
        icon.setVisibility(View.GONE);
        title.setText(mListNavItems.get(index).getLabel());
		return view;
	}
	
    @Override
    public View getDropDownView(int index, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.list_item_title_navigation, parent, false);
        } else {
            view = convertView;
        }

        icon = (ImageView) view.findViewById(R.id.imgIcon);
        title = (TextView) view.findViewById(R.id.txtTitle);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.layout);
        int largePaddingInPixels = (int) AppUtils.dpToPx(largePadding, mContext);
        rl.setPadding(largePaddingInPixels, largePaddingInPixels, largePaddingInPixels, largePaddingInPixels);
        int iconRes = mListNavItems.get(index).getIconRes();
        // A resource id of 0 means the item has no icon, so the image view is left unchanged.
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        }
        title.setText(mListNavItems.get(index).getLabel());
        return view;
    }

	public static class NavItem {
		private int iconRes;
		private String label;

		public NavItem(String label, int iconRes) {
			this.label = label;
			this.iconRes = iconRes;
		}

		public String getLabel() {
			return label;
		}

		public int getIconRes() {
			return iconRes;
		}
	}

}
