/*
 * Builds a dialog with four text fields: track letters, number, date and seller tax id. The fields
 * are made in that order and stacked vertically. OK passes the trimmed values to the Listener,
 * with the letters in upper case; nothing here checks their format or that they are filled.
 * Showing the dialog calls onDialogShown, and every way of closing it calls onDialogDismissed, so
 * after OK the listener gets onInvoiceSelected and then onDialogDismissed.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Asks for an invoice by hand: track letters, number, date (yyyyMMdd) and the seller's tax id.
 */
public class InvoiceDialog {
    private final Context context;
    private final Listener listener;

    public InvoiceDialog(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The number input types only choose a keyboard; the letter field accepts any text.
        final EditText prefix = addField(layout, "字軌 (AB)", InputType.TYPE_CLASS_TEXT);
        final EditText postfix = addField(layout, "號碼 (12345678)", InputType.TYPE_CLASS_NUMBER);
        final EditText date = addField(layout, "日期 (yyyyMMdd)", InputType.TYPE_CLASS_NUMBER);
        final EditText sellerBan = addField(layout, "賣方統編", InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("下載發票")
                .setView(layout)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This runs before the dialog dismisses itself, so the values arrive
                        // before onDialogDismissed.
                        listener.onInvoiceSelected(prefix.getText().toString().trim().toUpperCase(),
                                postfix.getText().toString().trim(), date.getText().toString().trim(),
                                sellerBan.getText().toString().trim());
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onDialogShown();
            }
        });
        // Covers OK, Cancel, back and touch-outside alike, so the listener can undo whatever it
        // did in onDialogShown.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDialogDismissed();
            }
        });
        dialog.show();
    }

    private EditText addField(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    public interface Listener {
        void onInvoiceSelected(String prefix, String postfix, String date, String sellerBan);

        void onDialogShown();

        void onDialogDismissed();
    }
}
