/*
 * showInput builds an AlertDialog around a single-line EditText and takes over the OK button after
 * the dialog is shown, so the dialog can stay open. showConfirm routes AppUtils' confirm callback
 * to a ConfirmListener.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.jaldavel.android.R;

/**
 * Text-input and confirm dialogs of the androidx screens (the confirm one is AppUtils').
 */
public class DialogHelper {

    public interface InputListener {
        /** True closes the dialog. */
        boolean onInput(String content);

        void onCancel();
    }

    public interface ConfirmListener {
        void onConfirm();

        void onDismiss();
    }

    /** Edits the given text under the title "title". */
    public static AlertDialog showInput(Context context, String content, InputListener listener) {
        // Uses R.string.title as the title and does not allow blank text.
        return showInput(context, context.getString(R.string.title), content, false, listener);
    }

    /** OK with a blank text does nothing unless allowBlank. */
    public static AlertDialog showInput(Context context, String title, String content, final boolean allowBlank,
                                        final InputListener listener) {
        final EditText input = new EditText(context);
        input.setText(content);
        input.setSingleLine(true);
        // OK gets a null listener here and its real one after show(), because a builder listener
        // would always dismiss the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(R.string.OK, null)
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cancel calls onCancel and the dialog then closes by itself; closing with
                        // the back key calls neither listener method.
                        listener.onCancel();
                    }
                }).create();
        dialog.show();
        // getButton returns the button only after show(), so this step must come after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before both the blank check and onInput, so "  " counts as
                // blank.
                String text = input.getText().toString().trim();
                // The dialog stays open when the text is blank and blank is not allowed, or when
                // onInput returns false.
                if ((allowBlank || !text.isEmpty()) && listener.onInput(text)) {
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }

    /** A null title or message takes AppUtils' defaults; okCancelIndex 1 labels the buttons yes/no. */
    public static void showConfirm(Context context, String title, String message, final ConfirmListener listener,
                                   int okCancelIndex) {
        AppUtils.showConfirmDialog(context, title, message, new AppUtils.ConfirmCallback() {
            @Override
            public void onOK() {
                // onOK maps to onConfirm, and onCancel to onDismiss.
                listener.onConfirm();
            }

            @Override
            public void onCancel() {
                listener.onDismiss();
            }
        }, okCancelIndex);
    }
}
