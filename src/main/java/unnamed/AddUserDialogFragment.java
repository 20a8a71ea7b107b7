/*
 * Builds a one-button alert from the e-mail held in its arguments. newInstance stores the e-mail
 * in the arguments Bundle rather than in a field, so it survives the fragment being recreated, and
 * onCreateDialog reads it back under the same key.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jaldavel.android.R;

/**
 * Tells the owner that the user with the given e-mail has no account to share with yet.
 */
public class AddUserDialogFragment extends DialogFragment {
    private static final String EMAIL = "email";

    public static AddUserDialogFragment newInstance(String email) {
        AddUserDialogFragment fragment = new AddUserDialogFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(getString(R.string.add_user_message, getArguments().getString(EMAIL)))
                .setPositiveButton(R.string.OK, null)
                .create();
    }
}
