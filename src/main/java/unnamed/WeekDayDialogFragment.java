/*
 * Shows the week_day names as an AlertDialog list; a click walks a Calendar forward from today to
 * that weekday and builds a PeriodInfo from it. The listener is set only through the
 * three-argument show and is kept in a plain field. A dialog the system recreates therefore has no
 * listener and drops the pick.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.jaldavel.android.R;

import java.util.Calendar;

/**
 * Lists the days of the week; the picked day gives a weekly period (unit 1, every 1) that starts
 * on the next such day from today (today itself when it is that day). The given period's id and
 * end date are kept.
 */
public class WeekDayDialogFragment extends DialogFragment {

    private WeekDayDialog.OnWeekDaySelectedListener listener;

    public static WeekDayDialogFragment newInstance(PeriodInfo period) {
        WeekDayDialogFragment fragment = new WeekDayDialogFragment();
        Bundle args = new Bundle();
        // Stored in the arguments so the period survives recreation of the fragment.
        args.putSerializable("period", period);
        fragment.setArguments(args);
        return fragment;
    }

    public void show(FragmentManager fm, String tag, WeekDayDialog.OnWeekDaySelectedListener listener) {
        this.listener = listener;
        show(fm, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final PeriodInfo given = (PeriodInfo) getArguments().getSerializable("period");
        String[] names = getResources().getStringArray(R.array.week_day);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.week_day)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The names start with Sunday, which is Calendar.SUNDAY (1).
                        Calendar start = Calendar.getInstance();
                        // Takes at most six steps. Example: on a Wednesday (4), picking Monday
                        // (which 1, target 2) steps through Thu, Fri, Sat, Sun and Mon, five days
                        // ahead.
                        while (start.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY + which) {
                            start.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        // Without a given period the id is 0 and the end date is empty.
                        PeriodInfo period = new PeriodInfo(given != null ? given.getId() : 0,
                                MoneyUtils.formatYyyyMmdd(start),
                                given != null && given.getEndDate() != null ? given.getEndDate() : "", 1, 1);
                        if (listener != null) {
                            listener.onWeekDaySelected(period);
                        }
                    }
                })
                .create();
    }
}
