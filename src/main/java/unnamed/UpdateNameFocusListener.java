/*
 * On gaining focus it sets the dialog window to an always-visible soft input. Losing focus changes
 * nothing, so the keyboard request stays.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the soft keyboard while the account name field of an account dialog has the focus.
 */
public class UpdateNameFocusListener implements View.OnFocusChangeListener {

	private final Dialog dialog;

	public UpdateNameFocusListener(Dialog dialog) {
		this.dialog = dialog;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
}
