/*
 * Adapts an array of items to a list. Each item's first character serves as its stable id and as
 * its compact item view, while getView shows the item's full text. getView inflates the drop-down
 * layout, which has text and icon views. getItemView inflates the other layout, which has only a
 * text view. Both reuse convertView through a holder stored in its tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ItemArrayAdapter<T> extends BaseAdapter implements
		StableIdListAdapter {
	protected static final String TAG = ItemArrayAdapter.class.getSimpleName();

	private List<T> items;
	private int layoutResId;
	private int dropDownResId;
	private LayoutInflater inflater;

	public ItemArrayAdapter(Context context, T[] itemArray,
			String[] labels, int layoutResId, int dropDownResId) {
		// Arrays.asList gives a fixed-size list backed by the array, so element changes show
		// through and add or remove would throw.
		initialize(context, Arrays.asList(itemArray), layoutResId,
				dropDownResId);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list call isEnabled for each position. BaseAdapter's default
		// isEnabled returns true for each one.
		return false;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	// The first character of the item's text serves as its group id.
	@Override
	public long getStableId(int position) {
		Object item = getItem(position);
		CharSequence text = item instanceof CharSequence ? (CharSequence) item
				: item.toString();

		// The char widens to long, so "Apple" gives 65 and every item starting with 'A' shares one
		// id. Each item's text must be non-empty for subSequence to succeed.
		return text.subSequence(0, 1).charAt(0);
	}

	@Override
	public View getItemView(int i, View convertView,
			ViewGroup parent) {
		TextViewHolder holder;
		// A recycled view must come from this method, since its tag is cast to TextViewHolder.
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);

			holder = new TextViewHolder();
			holder.text = ((TextView) convertView
					.findViewById(android.R.id.text1));
			convertView.setTag(holder);
		} else {
			holder = (TextViewHolder) convertView.getTag();
		}

		Object item = getItem(i);
		CharSequence text = item instanceof CharSequence ? (CharSequence) item
				: item.toString();

		// This is the same first character used as the stable id. GroupedListAdapter uses this
		// view as its section header.
		holder.text.setText(text
				.subSequence(0, 1));

		return convertView;
	}

	@Override
	public T getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		IconViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(dropDownResId, parent,
					false);

			holder = new IconViewHolder();

			holder.text = ((TextView) convertView
					.findViewById(android.R.id.text1));
			holder.icon = ((ImageView) convertView
					.findViewById(android.R.id.icon1));

			convertView.setTag(holder);
		} else {
			holder = (IconViewHolder) convertView.getTag();
		}
		Object item = getItem(position);
		if ((item instanceof CharSequence)) {
			holder.text.setText((CharSequence) item);
		} else {
			holder.text.setText(item.toString());
		}

		return convertView;
	}

	private void initialize(Context context, List<T> items, int layoutResId, int dropDownResId) {
		this.items = items;
		this.layoutResId = layoutResId;
		this.dropDownResId = dropDownResId;
		this.inflater = LayoutInflater.from(context);
	}

	public class TextViewHolder {

		public TextView text;

		protected TextViewHolder() {
		}
	}

	public class IconViewHolder {
		public TextView text;
		public ImageView icon;

		protected IconViewHolder() {
		}
	}
}
