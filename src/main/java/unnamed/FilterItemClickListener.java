/*
 * Flips the flag at the tapped position in AccountManagement's selectedFlags and redraws the list
 * so the tick follows.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.jaldavel.android.AccountManagement;

/**
 * A tap on a row of the account filter dialog toggles its tick.
 */
public class FilterItemClickListener implements AdapterView.OnItemClickListener {

	private final AccountManagement am;

	public FilterItemClickListener(AccountManagement am) {
		this.am = am;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes selectedFlags directly, so the flags must be kept in the adapter's
		// row order.
		am.selectedFlags.set(position, !am.selectedFlags.get(position));
		AccountManagement.getAdapter(am).notifyDataSetChanged();
	}
}
