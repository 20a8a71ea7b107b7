/*
 * Extends ListAdapter with section queries: the number of sections, a header view for each section
 * and each section's item count.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract interface SectionedListAdapter extends ListAdapter {
	public abstract int getSectionCount();

	public abstract View getSectionView(int section, View convertView,
			ViewGroup parent);

	public abstract int getSectionItemCount(int section);
}
