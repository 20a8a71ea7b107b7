/*
 * A ListAdapter that gives each position a grouping id and a separate compact view for that
 * position.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract interface StableIdListAdapter extends ListAdapter {
	public abstract long getStableId(int position);

	public abstract View getItemView(int position, View convertView,
			ViewGroup parent);
}
