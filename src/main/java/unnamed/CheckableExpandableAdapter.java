/*
 * Backs a two-level expandable list in which each group row and each child row shows a label and a
 * check box, reading names and check states from an ExpandableListData bundle. The constructor
 * keeps the bundle's arrays and list by reference. Changes made through the setters or the group
 * check box therefore land in the caller's bundle. getGroupView and getChildView inflate a row
 * layout once, cache its label and check box in a holder stored as the view tag, then rebind text
 * and checked state on every call. getCheckedIds walks children in group-then-child order and
 * matches that flat order to positions in childIds.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.List;

public class CheckableExpandableAdapter extends BaseExpandableListAdapter {

	Context context;

	String[] groupNames;
	boolean[] groupChecked;
	String[][] childNames;
	boolean[][] childChecked;
	/**
	 * Flat ids for all children, in group-then-child order. getCheckedIds reads it with a running
	 * counter, so entries past the total child count are never read.
	 */
	List<Integer> childIds;
	private View.OnClickListener noOpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};
	
	
	/**
	 * Stores references, not copies, so the group check box and setChildChecked write straight
	 * into the bundle's arrays.
	 */
	public CheckableExpandableAdapter(Context context,ExpandableListData editingData){
		this.context = context;
		this.groupNames = editingData.groupNames;
		this.groupChecked = editingData.groupChecked;
		this.childNames = editingData.childNames;
		this.childChecked = editingData.childChecked;
		this.childIds = editingData.childIds;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return childNames[groupPosition][childPosition];
	}

	public boolean isChildChecked(int groupPosition, int childPosition) {
		return childChecked[groupPosition][childPosition];
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Only child flags are inspected; group flags play no part. With no groups, or only empty
	 * groups, the loops never run and the result is true.
	 */
	public boolean areAllChecked() {
		for (int groupPosition = 0; groupPosition < getGroupCount(); groupPosition++) {
			for (int childPosition = 0; childPosition < getChildrenCount(groupPosition); childPosition++) {
				if (!childChecked[groupPosition][childPosition]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A null childNames, a null row or an out-of-range group throws, and the exception is
	 * swallowed. Such a group reports zero children instead of failing.
	 */
	public int getChildrenCount(int groupPosition) {
		int r = 0;
		try {
			r = childNames[groupPosition].length;
		} catch (Exception e) {
			
		}
		return r;
	}

	public Object getGroup(int groupPosition) {
		return groupNames[groupPosition];
	}

	public int getGroupCount() {
		return groupNames.length;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View v = convertView;
		// A fresh holder is built on each call but is discarded when a recycled view already
		// carries one in its tag.
		ChildViewHolder holder = new ChildViewHolder();
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) LayoutInflater.from(context);
			v = vi.inflate(R.layout.childlist_chk, null);
			holder.label = (TextView) v.findViewById(R.id.TextView01);
			holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);

			v.setTag(holder);
		} else {
			holder = (ChildViewHolder) v.getTag();
		}
		holder.label.setText(childNames[groupPosition][childPosition]);

		// The box state is rewritten on every bind because a recycled row may still show another
		// child's state.
		if (childChecked[groupPosition][childPosition]) {

			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		return v;

	}

	public void setGroupChecked(boolean checked, int groupPosition) {
		groupChecked[groupPosition] = checked;
	}

	public void setChildChecked(boolean checked, int groupPosition, int childPosition) {
		childChecked[groupPosition][childPosition] = checked;
	}
	/**
	 * k counts children across all groups in the order childIds is laid out. Example: with groups
	 * of 2 and 3 children, child 0 of group 1 has k = 2 and, if checked, yields childIds.get(2).
	 * Checked children whose k is past the end of childIds are skipped rather than failing.
	 */
	List<Integer> getCheckedIds(){
		List<Integer> r = new ArrayList<Integer>();
		int k=0;
		for (int groupPosition = 0; groupPosition < getGroupCount(); groupPosition++) {
			for (int childPosition = 0; childPosition < getChildrenCount(groupPosition); childPosition++) {
				if((childChecked[groupPosition][childPosition]) && (k < childIds.size())){
					r.add(childIds.get(k));	
				}
				k++;
			}
		}
		return r;
	}
	
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {

		View v = convertView;
		GroupViewHolder holder = new GroupViewHolder();
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) LayoutInflater.from(context);
			v = vi.inflate(R.layout.grouplist_chk, null);
			holder.label = (TextView) v.findViewById(R.id.tv1);
			holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);

			v.setTag(holder);
		} else {
			holder = (GroupViewHolder) v.getTag();
		}
		if (groupChecked[groupPosition]) {

			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		// The listener is replaced on each bind because a recycled row may now stand for a
		// different groupPosition, which the listener captures.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Toggle the group flag, then copy the new value into every child of that group.
				groupChecked[groupPosition] = (!groupChecked[groupPosition]);
				// The loop's only exit is the return once j reaches the child count, so a group
				// with no children notifies at once.
				for (int j = 0;; j++) {
					if (j >= getChildrenCount(groupPosition)) {
						// Refreshes the list so visible child rows rebind and show the copied
						// state.
						notifyDataSetChanged();
						return;
					}
					childChecked[groupPosition][j] = groupChecked[groupPosition];
				}
			}
		});
		holder.label.setText(groupNames[groupPosition]);

		return v;
	}


	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Holds a row's looked-up views so that a recycled row can be rebound without calling
	 * findViewById again.
	 */
	class ChildViewHolder {
		TextView label;
		CheckBox checkBox;
	}

	class GroupViewHolder {
		TextView label;
		CheckBox checkBox;
	}
	/**
	 * Filled by the caller before the adapter is built. childChecked rows are read at the same
	 * indices as childNames rows, while childIds is a single flat list.
	 */
	public static class ExpandableListData{
		String[] groupNames;
		boolean[] groupChecked;
		String[][] childNames;
		boolean[][] childChecked;
		List<Integer> childIds;

	}

}
