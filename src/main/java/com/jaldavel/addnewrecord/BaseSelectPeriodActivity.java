/*
 * Base screen for choosing how often a record repeats. buildPeriodOptions assembles the option
 * list in a fixed order, with each option's value supplied by the subclass hooks. returnPeriod
 * sends the chosen PeriodInfo back under PERIOD_RESULT, the same key from which an incoming period
 * is read when the list is built.
 */
package com.jaldavel.addnewrecord;

import android.content.Intent;
import android.os.Bundle;

import com.jaldavel.android.BaseActivity;

import java.io.Serializable;

import com.jaldavel.android.R;
import unnamed.PeriodInfo;

public abstract class BaseSelectPeriodActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_period);
    }

    /**
     * Pairs a label resource with a subclass-defined option value and an optional preset period;
     * the once and installment options carry no period.
     */
    public static class PeriodOption {
        public int labelResId;
        public int optionValue;
        public PeriodInfo period;

        PeriodOption(int labelResId, int optionValue, PeriodInfo period) {
            this.labelResId = labelResId;
            this.optionValue = optionValue;
            this.period = period;
        }
    }

    /**
     * Yields 11 options with an INSTALLMENT extra and 10 without. Installment sits at index 3, so
     * every later option's index shifts by one between the two cases; for example, every_day is at
     * index 4 or 3.
     */
    protected PeriodOption[] buildPeriodOptions() {
        // the installment option is only offered when an installment extra was passed in
        Serializable installment = getIntent().getSerializableExtra("INSTALLMENT");
        if (installment != null) {
            final PeriodOption once = new PeriodOption(R.string.once, getOnceOptionValue(), null);
            // The custom and week-day options both start from the period passed in, or from null
            // when the intent has none.
            PeriodInfo period = (PeriodInfo) getIntent().getSerializableExtra("PERIOD_RESULT");
            final PeriodOption custom = new PeriodOption(R.string.custom, getCustomOptionValue(), period);
            period = (PeriodInfo) getIntent().getSerializableExtra("PERIOD_RESULT");
            final PeriodOption weekDay = new PeriodOption(R.string.week_day, getWeekDayOptionValue(), period);
            final PeriodOption inst = new PeriodOption(R.string.installment, getInstallmentOptionValue(), null);
            // All fixed presets share getEveryOptionValue and differ only in the last two
            // PeriodInfo arguments, so code handling a choice must look at the period, not the
            // value, to tell them apart.
            final PeriodOption day = new PeriodOption(R.string.every_day, getEveryOptionValue(), new PeriodInfo(0, "", "", 0, 1));
            final PeriodOption week = new PeriodOption(R.string.every_week, getEveryOptionValue(), new PeriodInfo(0, "", "", 1, 1));
            final PeriodOption twoWeek = new PeriodOption(R.string.every_2_weeks, getEveryOptionValue(), new PeriodInfo(0, "", "", 1, 2));
            final PeriodOption month = new PeriodOption(R.string.every_month, getEveryOptionValue(), new PeriodInfo(0, "", "", 2, 1));
            final PeriodOption twoMonth = new PeriodOption(R.string.every_2_months, getEveryOptionValue(), new PeriodInfo(0, "", "", 2, 2));
            final PeriodOption season = new PeriodOption(R.string.every_season, getEveryOptionValue(), new PeriodInfo(0, "", "", 2, 3));
            final PeriodOption year = new PeriodOption(R.string.every_year, getEveryOptionValue(), new PeriodInfo(0, "", "", 3, 1));
            return new PeriodOption[] {once, custom, weekDay, inst, day, week, twoWeek, month, twoMonth, season, year};
        } else {
            // Same sequence as above, without the installment entry.
            final PeriodOption once = new PeriodOption(R.string.once, getOnceOptionValue(), null);
            PeriodInfo period = (PeriodInfo) getIntent().getSerializableExtra("PERIOD_RESULT");
            final PeriodOption custom = new PeriodOption(R.string.custom, getCustomOptionValue(), period);
            period = (PeriodInfo) getIntent().getSerializableExtra("PERIOD_RESULT");
            final PeriodOption weekDay = new PeriodOption(R.string.week_day, getWeekDayOptionValue(), period);
            final PeriodOption day = new PeriodOption(R.string.every_day, getEveryOptionValue(), new PeriodInfo(0, "", "", 0, 1));
            final PeriodOption week = new PeriodOption(R.string.every_week, getEveryOptionValue(), new PeriodInfo(0, "", "", 1, 1));
            final PeriodOption twoWeek = new PeriodOption(R.string.every_2_weeks, getEveryOptionValue(), new PeriodInfo(0, "", "", 1, 2));
            final PeriodOption month = new PeriodOption(R.string.every_month, getEveryOptionValue(), new PeriodInfo(0, "", "", 2, 1));
            final PeriodOption twoMonth = new PeriodOption(R.string.every_2_months, getEveryOptionValue(), new PeriodInfo(0, "", "", 2, 2));
            final PeriodOption season = new PeriodOption(R.string.every_season, getEveryOptionValue(), new PeriodInfo(0, "", "", 2, 3));
            final PeriodOption year = new PeriodOption(R.string.every_year, getEveryOptionValue(), new PeriodInfo(0, "", "", 3, 1));
            return new PeriodOption[] {once, custom, weekDay, day, week, twoWeek, month, twoMonth, season, year};
        }

    }

    /**
     * Subclasses map each kind of option to their own int codes.
     */
    protected abstract int getOnceOptionValue();
    protected abstract int getWeekDayOptionValue();
    protected abstract int getCustomOptionValue();
    protected abstract int getInstallmentOptionValue();
    protected abstract int getEveryOptionValue();

    /**
     * Ends with RESULT_OK and the period under PERIOD_RESULT, the key buildPeriodOptions reads for
     * the custom and week-day starting period.
     */
    public void returnPeriod(PeriodInfo period) {
        Intent intent = new Intent();
        intent.putExtra("PERIOD_RESULT", period);
        setResult(RESULT_OK, intent);
        finish();
    }

}
