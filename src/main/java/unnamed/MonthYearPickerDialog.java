/*
 * A dialog with a year wheel (1900-2100) and a month wheel (1-12), both set from date when it is
 * created. On OK it gives the listener the year and a 0-based month, the same numbering as
 * Calendar.MONTH. The date and the listener come from setters and are not saved in the fragment
 * arguments; with no listener, OK just closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/** Picks a month and a year; the listener gets the year and the 0-based month. */
public class MonthYearPickerDialog extends DialogFragment {

    public interface OnMonthYearSetListener {
        void onMonthYearSet(int year, int month);
    }

    private Calendar date = Calendar.getInstance();
    private OnMonthYearSetListener listener;

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void setListener(OnMonthYearSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // The wheel shows months as 1-12: March is Calendar.MONTH 2, shown as 3, and handed back
        // as 2.
        monthPicker.setValue(date.get(Calendar.MONTH) + 1);
        final NumberPicker yearPicker = new NumberPicker(getActivity());
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(2100);
        yearPicker.setValue(date.get(Calendar.YEAR));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(yearPicker);
        layout.addView(monthPicker);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Subtracting 1 turns the shown month back into Calendar's 0-based
                            // month.
                            listener.onMonthYearSet(yearPicker.getValue(), monthPicker.getValue() - 1);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
