package unnamed;

import android.os.AsyncTask;

import com.jaldavel.android.AccountManagement;

/**
 * Reloads AccountManagement's list and totals once the activity is up, and clears the pending
 * reload flag.
 */
public class LoadAccountsTask extends AsyncTask<String, Void, Void> {

	private final AccountManagement am;

	public LoadAccountsTask(AccountManagement am) {
		this.am = am;
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		AccountManagement.needsReload = false;
		am.refresh();
	}
}
