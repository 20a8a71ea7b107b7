/*
 * Wraps any ListAdapter as a SectionedListAdapter that has no sections. Item calls are passed to
 * the wrapped adapter, section calls return zero or null, and change notifications from the
 * wrapped adapter are forwarded to this adapter's own observers.
 */
package unnamed;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class ListAdapterWrapper extends BaseAdapter implements
		SectionedListAdapter {
	private ListAdapter wrapped;
	/**
	 * The observer calls this wrapper's notify methods, so observers registered on the wrapper
	 * hear about changes to the wrapped adapter.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public ListAdapterWrapper(ListAdapter adapter) {
		this.wrapped = adapter;
		if (adapter != null)
			this.wrapped.registerDataSetObserver(this.observer);
	}

	@Override
	public int getCount() {
		// A null adapter gives a count of 0, so positions are not requested. Only this method and
		// getItem check for null; the other delegating methods need a wrapped adapter.
		return this.wrapped == null ? 0 : this.wrapped.getCount();
	}

	@Override
	public int getSectionItemCount(int section) {
		return 0;
	}

	@Override
	public View getSectionView(int section, View convertView,
			ViewGroup parent) {
		return null;
	}

	@Override
	public Object getItem(int position) {
		return this.wrapped == null ? null : this.wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return this.wrapped.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return this.wrapped.getItemViewType(position);
	}

	@Override
	public int getSectionCount() {
		return 0;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		return this.wrapped.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return this.wrapped.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return this.wrapped.hasStableIds();
	}
}
