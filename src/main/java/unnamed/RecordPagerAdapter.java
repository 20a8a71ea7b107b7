/*
 * Supplies three pages for adding a record: expense at position 0, income at 1 and transfer at 2.
 * Each page is a new fragment whose arguments carry the payment id and whether that page differs
 * from the default one. setPrimaryItem records the page the pager is showing, so callers can read
 * it through getCurrentFragment.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class RecordPagerAdapter extends FragmentStatePagerAdapter
{
    private final int paymentId;
    private final int defaultPosition;
    private Fragment currentFragment;

    public RecordPagerAdapter(FragmentManager fm, int paymentId, int defaultPosition)
    {
        super(fm);
        this.paymentId = paymentId;
        this.defaultPosition = defaultPosition;
    }

    @Override
    public Fragment getItem(int position)
    {
        Bundle arguments = new Bundle();
        arguments.putInt("EXTRA_INT_PAYMENT_ID", paymentId);
        // True on every page except the one at defaultPosition.
        arguments.putBoolean("EXTRA_BOOLEAN_DIFFERENT_TYPE_WITH_DEFAULT_RECORD", defaultPosition != position);
        BaseAddNewRecordFragment f = null;
        switch (position)
        {
            case 0:
                f = new ExpendRecordFragment();
                f.setArguments(arguments);
                break;
            case 1:
                f = new IncomeRecordFragment();
                f.setArguments(arguments);
                break;
            case 2:
                f = new TransferRecordFragment();
                f.setArguments(arguments);
                break;
        }
        return f;
    }

    @Override
    public int getCount()
    {
        return 3;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        // Updates only when the pager switches page, before the superclass handles the same call.
        if (getCurrentFragment() != object)
        {
            currentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Get the current fragment object in an adapter.
     *
     * @return current fragment object in an adapter.
     */
    public Fragment getCurrentFragment()
    {
        return currentFragment;
    }
}
