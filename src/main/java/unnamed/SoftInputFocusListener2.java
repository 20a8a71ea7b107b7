/*
 * Sets the dialog window's soft-input mode to always visible whenever the watched view gains
 * focus. Losing focus leaves the mode as it was, so the keyboard request stays.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.jaldavel.android.Main;

/**
 * Opens the soft keyboard when the lock dialog's password field gains focus.
 */
public class SoftInputFocusListener2 implements View.OnFocusChangeListener {

    private final AlertDialog dialog;

    public SoftInputFocusListener2(Main main, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
