/*
 * Reads the stored password from the default shared preferences and compares it with the typed
 * text. A match, or no stored password, starts the session. A mismatch shows a toast and reopens
 * the lock dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.jaldavel.android.Main;
import com.jaldavel.android.R;

/**
 * "Confirm" button of the lock dialog: the stored password opens the home screen; any other text
 * is refused with a message and the dialog is shown again.
 */
public class PasswordCheckListener implements DialogInterface.OnClickListener {

    private final Main main;
    private final EditText input;

    public PasswordCheckListener(Main main, EditText input) {
        this.main = main;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String password = PreferenceManager.getDefaultSharedPreferences(main)
                .getString("passwordEditTextPref", null);
        // With no password stored, any input is accepted. Otherwise the text must match exactly,
        // including case.
        if (password == null || password.equals(input.getText().toString())) {
            // The session flag is set before the home screen opens.
            AppUtils.sessionStarted = true;
            main.openHome();
        } else {
            Toaster.showToast(R.string.password_fail, main);
            // The dialog is opened again because the button press has already closed it.
            Main.openPasswordDialog(main);
        }
    }
}
