/*
 * Ticks or clears every row in the account dialog's flag list. Each entry of am.selectedFlags is
 * set to the box's state, then the adapter is told to redraw.
 */
package unnamed;

import android.widget.CompoundButton;

import com.jaldavel.android.AccountManagement;

/**
 * The select-all box of the account filter dialog: ticks or clears every row.
 */
public class SelectAllCheckedListener implements CompoundButton.OnCheckedChangeListener {

	private final AccountManagement am;

	public SelectAllCheckedListener(AccountManagement am) {
		this.am = am;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		for (int i = 0; i < am.selectedFlags.size(); i++) {
			am.selectedFlags.set(i, isChecked);
		}
		// Without this refresh, the rows' checkboxes would keep their old state until scrolled.
		AccountManagement.getAdapter(am).notifyDataSetChanged();
	}
}
