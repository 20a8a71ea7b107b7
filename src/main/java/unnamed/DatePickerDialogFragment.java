/*
 * Opens a DatePickerDialog on a date given as a ROC date string, and hands the picked date back as
 * a ROC string. Callers open it through showDatePicker, which stores the start date and the
 * listener before showing. Only the date text goes into the saved state bundle, and it is read
 * back when the dialog is recreated. onDateSet turns the picked year, month and day into ROC text
 * and passes it to the listener, if there is one.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.widget.DatePicker;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private static final String KEY_DATE_TEXT = "date_text";

    private String dateText;

    private DateSelectListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A date set through showDatePicker takes priority; the saved value is used only when the
        // field is empty after recreation.
        if (savedInstanceState != null && dateText == null) {
            dateText = savedInstanceState.getString(KEY_DATE_TEXT);
        }
        // If the text cannot be parsed, the dialog falls back to today's date.
        Date date = new Date();
        try {
            date = DateConverter.parseRocDate(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_DATE_TEXT, dateText);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // monthOfYear is zero-based, and Calendar.set takes it the same way; the time of day stays
        // at the current time.
        calendar.set(year, monthOfYear, dayOfMonth);
        String text = DateConverter.formatRocDate(calendar);
        if (listener != null) {
            listener.onDateSelected(text);
        }
    }

    /**
     * Call this instead of show so that the date and the listener are set before onCreateDialog
     * reads them.
     */
    public void showDatePicker(FragmentManager fm, String tag, String currentDate,
                               DateSelectListener listener) {
        dateText = currentDate;
        this.listener = listener;
        super.show(fm, tag);
    }

    public interface DateSelectListener {
        void onDateSelected(String dateText);
    }

}
