/*
 * A tap opens a list dialog of the given strings. The chosen entry, trimmed, becomes the field's
 * text.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Lets the user pick a day of the month (bill or pay date) from a list; the blank first entry
 * clears the field.
 */
public class PayDateClickListener implements View.OnClickListener {

	private final EditText dateView;
	private final Context context;
	private final String[] days;

	public PayDateClickListener(EditText dateView, Context context, String[] days) {
		this.dateView = dateView;
		this.context = context;
		this.days = days;
	}

	public void onClick(View v) {
		new AlertDialog.Builder(context).setItems(days, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the same days array that the dialog shows. Trimming turns an entry
				// of only spaces into empty text.
				dateView.setText(days[which].trim());
			}
		}).show();
	}
}
