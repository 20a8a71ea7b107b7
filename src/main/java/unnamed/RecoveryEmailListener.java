/*
 * Handles the lock dialog's email button. It reads the recovery address from the default
 * preferences. If none is stored, it shows a toast and reopens the password dialog; otherwise it
 * starts RecoveryEmailRequester.
 */
package unnamed;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.jaldavel.android.Main;

/**
 * "Send Email" button of the lock dialog: mails the password to the recovery address; the dialog
 * comes back when the request has finished (or at once when no address is set).
 */
public class RecoveryEmailListener implements DialogInterface.OnClickListener {

    private final Main main;

    public RecoveryEmailListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // "==NULL==" is used as the default so a missing key can be told apart from any stored
        // address.
        String email = PreferenceManager.getDefaultSharedPreferences(main)
                .getString("passwordRecoveryEmail", "==NULL==");
        if (email.equals("==NULL==")) {
            Toaster.showToast("No email", main);
            // Tapping a dialog button closes the dialog, so it is reopened here. Otherwise the
            // lock would have no input left.
            Main.openPasswordDialog(main);
        } else {
            new RecoveryEmailRequester(main).execute();
        }
    }
}
