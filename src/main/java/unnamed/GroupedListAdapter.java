/*
 * Presents a StableIdListAdapter as a sectioned list. Items keep the source's order and positions,
 * and all item calls go to the source. Sections are built by grouping positions that share a
 * stable id. Each section records its first position and item count, and its header view is the
 * source's item view for that first position. A registered observer rebuilds the groups whenever
 * the source changes, then forwards the notification.
 */
package unnamed;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedListAdapter extends BaseAdapter implements
		SectionedListAdapter {
	private StableIdListAdapter source;
	/**
	 * Indexed by section number; the array is replaced on every source change.
	 */
	private Group[] groups;

	public GroupedListAdapter(StableIdListAdapter adapter) {
		this.source = adapter;
		adapter.registerDataSetObserver(new GroupObserver());
		this.groups = groupItems(adapter);
	}

	@Override
	public int getCount() {
		// Section headers are not counted as items.
		return this.source.getCount();
	}

	@Override
	public int getSectionItemCount(int section) {
		return this.groups[section].getItemCount();
	}

	@Override
	public View getSectionView(int section, View convertView,
			ViewGroup parent) {
		return this.source.getItemView(this.groups[section]
				.getFirstPosition(), convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return this.source.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return this.source.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return this.source.getItemViewType(position);
	}

	@Override
	public int getSectionCount() {
		return this.groups.length;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		return this.source.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return this.source.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return this.source.hasStableIds();
	}

	// One group per distinct stable id, in order of first appearance.
	protected Group[] groupItems(StableIdListAdapter adapter) {
		// Items with the same id join one group even when they are not adjacent. For ids A, A, B,
		// A the result is A with first position 0 and count 3, then B with first position 2 and
		// count 1.
		Map groupsById = new HashMap();
		List groupList = new ArrayList();
		for (int i = 0; i < adapter.getCount(); i++) {
			long stableId = adapter.getStableId(i);
			Group group = (Group) groupsById.get(Long.valueOf(stableId));
			if (group == null) {
				// count starts at 0, so the increment below brings a new group to 1.
				group = new Group(i);
				groupList.add(group);
			}
			group.increment();
			groupsById.put(Long.valueOf(stableId), group);
		}
		return (Group[]) groupList.toArray(new Group[groupList.size()]);
	}

	final class GroupObserver extends DataSetObserver {
		private GroupObserver() {
		}

		@Override
		public void onChanged() {
			// Groups are rebuilt before notifying, so listeners that query sections see the new
			// grouping.
			GroupedListAdapter.this.groups = GroupedListAdapter.this
					.groupItems(GroupedListAdapter.this.source);

			GroupedListAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			GroupedListAdapter.this.groups = GroupedListAdapter.this
					.groupItems(GroupedListAdapter.this.source);

			GroupedListAdapter.this.notifyDataSetInvalidated();
		}
	}

	/**
	 * Holds a section's first source position and how many items share its id.
	 */
	class Group {
		private int firstPosition;
		private int count;

		public Group(int firstPosition) {
			this.firstPosition = firstPosition;
			this.count = 0;
		}

		public int getItemCount() {
			return this.count;
		}

		public int getFirstPosition() {
			return this.firstPosition;
		}

		public void increment() {
			this.count += 1;
		}
	}
}
