/*
 * Pages through invoice periods with one InvoiceListFragment per page, on a 101-page pager centred
 * on the current period. Page position p shows the current period shifted by p - 50, so titles and
 * fragments come from the same shift. Subclasses choose the free or paid layout and handle record
 * details.
 */
package com.jaldavel.einvoice;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jaldavel.android.BaseActivity;

import java.util.Calendar;

import com.jaldavel.android.R;
import unnamed.InvoiceListFragment;
import unnamed.InvoicePeriods;
import unnamed.Record;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class BaseCheckWinningInvActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InvoicePeriods.Period period = InvoicePeriods.of(Calendar.getInstance());
        boolean freeVer = isFreeVersion();
        if (freeVer) {
            setContentView(R.layout.activity_check_winning_invoice_free);
        } else {
            setContentView(R.layout.activity_check_winning_invoice_paid);
        }
        ViewPager pager = findViewById(R.id.activity_check_winning_invoice_vp);

        InvoiceDatePagerAdapter adapter = new InvoiceDatePagerAdapter(
                getSupportFragmentManager(), period, freeVer);
        // Keeps three pages on each side of the visible one alive.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);
        // Start on the middle page, which shows the current period.
        pager.setCurrentItem(50, false);
    }

    public abstract void showRecordDetail(Record record);

    protected abstract boolean isFreeVersion();

    class InvoiceDatePagerAdapter extends FragmentStatePagerAdapter {
        private final InvoicePeriods.Period calendar;
        /**
         * Page index of the current period. E.g. position 48 shows shift(-2), two periods back,
         * and position 52 shows two periods ahead.
         */
        private final int offset = 50;
        private boolean free;

        public InvoiceDatePagerAdapter(FragmentManager fragmentManager,
                                       InvoicePeriods.Period calendar, boolean free) {
            super(fragmentManager);
            this.calendar = calendar;
            this.free = free;
        }

        // Fragment for the page at the given position.
        @Override
        public Fragment getItem(int position) {
            return InvoiceListFragment.newInstance(calendar.shift(position - offset), free);
        }

        // Title of the page at the given position.
        @Override
        public CharSequence getPageTitle(int position) {
            return calendar.shift(position - offset).getLabel();
        }

        // Page count.
        @Override
        public int getCount() {
            // 50 pages on each side of the centre plus the centre itself, 101 in all, which limits
            // how far the user can swipe.
            return offset * 2 + 1;
        }
    }
}
