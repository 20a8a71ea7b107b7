/*
 * A DialogFragment that shows one Record as an AlertDialog. The title is the receipt number, and
 * the message holds the date, amount, category and subcategory, and remark. The positive button
 * asks the Listener for a comment Intent and starts it. Any dismissal, including the negative
 * button, calls onDismissed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows one record (date, amount, category, remark) with a button that opens its comments. The
 * listener builds the comments intent and hears of the dialog closing.
 */
public class RecordDialog extends DialogFragment {
    private Record record;
    private Listener listener;

    /**
     * The record and listener are set on fields directly, not passed through a Bundle.
     * onCreateDialog reads them, so both must be set before the dialog is shown.
     */
    static RecordDialog newInstance(Record record, Listener listener) {
        RecordDialog dialog = new RecordDialog();
        dialog.record = record;
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = record.getDate() + "\n" + record.getAmount() + "\n"
                + record.getCategoryName() + " - " + record.getSubcategoryName() + "\n" + record.getRemark();
        return new AlertDialog.Builder(getActivity())
                .setTitle(record.getReceiptNum())
                .setMessage(message)
                .setPositiveButton("留言", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes reply false. The Listener builds the Intent, and the fragment
                        // starts it from its own activity.
                        startActivity(listener.createCommentIntent(getActivity(), record, false));
                    }
                })
                .setNegativeButton("關閉", null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The null check lets a dismissal pass quietly when no listener was set.
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Of these callbacks, this dialog itself calls only createCommentIntent and onDismissed.
     */
    public interface Listener {
        Intent createCommentIntent(Context context, Record record, boolean reply);

        void onRecordSaved(Record record);

        void onRecordUpdated(Record record, RecordDialog recordDialog);

        void onRecordDeleted(Record record);

        void onRecordRemoved(Record record, RecordDialog recordDialog);

        void onDismissed();

        void onRecordShared(Record record);

        void onRecordOpened(Record record);

        void onCommentCount(int count);
    }
}
