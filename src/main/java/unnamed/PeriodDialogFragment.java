/*
 * show stores the period and listener, then adds this view-less fragment at once. onCreate then
 * removes it again and opens PeriodDialog with the stored period. Only OK reaches the listener;
 * cancel does nothing.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Opens the repeat-period editor (PeriodDialog) for the period screen's "custom" row, from a
 * fragment without a view so it is tied to the activity's fragment manager.
 */
public class PeriodDialogFragment extends Fragment {

    public interface OnPeriodSelectedListener {
        /** period is null when "once" is chosen. */
        void onPeriodSelected(PeriodInfo period);
    }

    private PeriodInfo period;
    private OnPeriodSelectedListener listener;

    public void show(FragmentManager fm, String tag, PeriodInfo period, OnPeriodSelectedListener listener) {
        this.period = period;
        this.listener = listener;
        // commitNow adds the fragment at once, so the fields must be set first, as the two lines
        // above do.
        fm.beginTransaction().add(this, tag).commitNow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once it has opened its editor the fragment is done.
        getFragmentManager().beginTransaction().remove(this).commit();
        // An instance whose listener was never set through show opens no editor.
        if (listener == null) {
            return;
        }
        new PeriodDialog(requireActivity(), period, new PeriodDialog.PeriodDialogListener() {
            @Override
            public void onOK(PeriodInfo newPeriod) {
                // The value from PeriodDialog is forwarded unchanged, including null for "once".
                listener.onPeriodSelected(newPeriod);
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
