/*
 * Recalculates account totals with DatabaseManager in the background, then on the main thread
 * clears AccountManagement.needsReload and calls refresh. The flag is cleared before refresh so
 * the reload counts as done once the new totals are on screen. params is not read.
 */
package unnamed;

import android.os.AsyncTask;

import com.jaldavel.android.AccountManagement;

/**
 * Recalculates the accounts' totals (in the main currency too, which the screen's totals add up),
 * then reloads AccountManagement's list and totals and clears the pending reload flag.
 */
public class LoadAccountsTask extends AsyncTask<String, Void, Void> {

	private final AccountManagement am;

	public LoadAccountsTask(AccountManagement am) {
		this.am = am;
	}

	@Override
	protected Void doInBackground(String... params) {
		// RecordFragment's countFutureRecords setting decides which records go into the totals.
		DatabaseManager.getInstance().recalculateTotals(com.jaldavel.android.RecordFragment.countFutureRecords);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		AccountManagement.needsReload = false;
		am.refresh();
	}
}
