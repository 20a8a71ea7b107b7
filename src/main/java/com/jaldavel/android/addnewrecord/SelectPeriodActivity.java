/*
 * Lists the options from buildPeriodOptions with their icons and returns the user's choice through
 * returnPeriod. Custom and week-day options first open a dialog that yields the final PeriodInfo,
 * while plain options return at once. Installment forwards the caller's INSTALLMENT extra to
 * InstallmentActivity under request 9001. On success it finishes with that activity's result. A
 * BannerAd helper is attached on create and follows the resume, pause and destroy callbacks.
 */
package com.jaldavel.android.addnewrecord;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.addnewrecord.BaseSelectPeriodActivity;
import com.jaldavel.android.R;
import com.jaldavel.installment.InstallmentActivity;

import androidx.recyclerview.widget.DividerItemDecoration;
import unnamed.BannerAd;
import unnamed.PeriodInfo;
import unnamed.PeriodDialogFragment;
import unnamed.WeekDayDialog;
import unnamed.WeekDayDialogFragment;

/**
 * PeriodInfo picker. Each option hands a PeriodInfo to returnPeriod, except installment, which opens
 * InstallmentActivity and returns its result under INSTALLMENT.
 */
public class SelectPeriodActivity extends BaseSelectPeriodActivity {
    /**
     * Assigned in onCreate; the lifecycle callbacks check it for null before use.
     */
    private BannerAd lifecycleHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupRecyclerView();

        lifecycleHelper = new BannerAd();
        lifecycleHelper.attach(this);
    }

    /**
     * Clicks are dispatched by the option's labelResId, so the label resource decides the
     * behaviour. Any label other than custom, installment or week day returns its PeriodInfo
     * directly.
     */
    protected void setupRecyclerView() {
        final RecyclerView rv = (RecyclerView) findViewById(R.id.activity_select_period_rv);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        rv.setLayoutManager(linearLayoutManager);
        rv.addItemDecoration(new DividerItemDecoration(rv.getContext(),
                linearLayoutManager.getOrientation()));

        final PeriodOption[] periodOptions = buildPeriodOptions();

        rv.setAdapter(new PeriodAdapter(
                periodOptions,
                new PeriodAdapter.OnPeriodClickListener() {
                    @Override
                    public void onItemClick(PeriodOption periodOption) {
                        PeriodInfo period = periodOption.period;

                        if (periodOption.labelResId == R.string.custom) {
                            showPeriodDialog(period);
                        } else if (periodOption.labelResId == R.string.installment) {
                            openInstallmentEditor();
                        } else if (periodOption.labelResId == R.string.week_day) {
                            // The week-day path calls returnPeriod and then finish here, while the
                            // custom and plain paths only call returnPeriod.
                            WeekDayDialogFragment.newInstance(period).show(getSupportFragmentManager(),
                                    "SelectWeekDayDialog", new WeekDayDialog.OnWeekDaySelectedListener() {
                                        @Override
                                        public void onWeekDaySelected(PeriodInfo period) {
                                            returnPeriod(period);
                                            finish();
                                        }
                                    });
                        } else {
                            returnPeriod(period);
                        }
                    }
                }));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (lifecycleHelper != null) {
            lifecycleHelper.resume();
        }
    }

    @Override
    public void onPause() {
        // The helper is paused before the base onPause and destroyed before the base onDestroy,
        // whereas resume runs after the base onResume.
        if (lifecycleHelper != null) {
            lifecycleHelper.pause();
        }

        super.onPause();
    }
    @Override
    public void onDestroy() {
        if (lifecycleHelper != null) {
            lifecycleHelper.destroy();
        }

        super.onDestroy();
    }

    private void showPeriodDialog(final PeriodInfo period) {
        new PeriodDialogFragment().show(
                getSupportFragmentManager(), "PeriodDialogFragment", period,
                new PeriodDialogFragment.OnPeriodSelectedListener() {

                    @Override
                    public void onPeriodSelected(PeriodInfo period) {
                        returnPeriod(period);
                    }
                });
    }

    /**
     * Forwards whatever the caller supplied under INSTALLMENT, which may be nothing, under the key
     * EXTRA_INSTALLMENT.
     */
    private void openInstallmentEditor() {
        Intent addInstallmentIntent = new Intent(this, InstallmentActivity.class);
        addInstallmentIntent.putExtra("EXTRA_INSTALLMENT",
                getIntent().getSerializableExtra("INSTALLMENT"));

        startActivityForResult(addInstallmentIntent, 9001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful installment edit produces a result: EXTRA_INSTALLMENT is mapped back
        // to INSTALLMENT and the screen finishes. A cancel leaves the list open.
        if (requestCode == 9001
                && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra("INSTALLMENT",
                    data.getSerializableExtra("EXTRA_INSTALLMENT"));
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * These drawable ids are the per-kind option values given to the base class; onBindViewHolder
     * shows each option's optionValue as its icon.
     */
    @Override
    public int getOnceOptionValue() {
        return R.drawable.period_once;
    }

    @Override
    public int getWeekDayOptionValue() {
        return R.drawable.period_weekday;
    }

    @Override
    public int getCustomOptionValue() {
        return R.drawable.period_custom;
    }

    @Override
    public int getInstallmentOptionValue() {
        return R.drawable.period_installment;
    }

    @Override
    public int getEveryOptionValue() {
        return R.drawable.periodic;
    }

    /**
     * Fixed adapter over the option array. It keeps no selection state and hands each click
     * straight to the listener.
     */
    static class PeriodAdapter extends RecyclerView.Adapter<PeriodAdapter.PeriodViewHolder> {
        private final PeriodOption[] periods;
        private final PeriodAdapter.OnPeriodClickListener listener;

        public interface OnPeriodClickListener {
            void onItemClick(PeriodOption period);
        }

        PeriodAdapter(PeriodOption[] periods,
                      PeriodAdapter.OnPeriodClickListener listener) {
            this.periods = periods;
            this.listener = listener;
        }

        @Override
        public PeriodAdapter.PeriodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.general_selection_left, parent, false);

            // Every holder shares the same array and listener, so a click resolves its option
            // through the holder's adapter position.
            return new PeriodAdapter.PeriodViewHolder(view, periods, listener);
        }

        @Override
        public void onBindViewHolder(PeriodAdapter.PeriodViewHolder holder, int position) {
            PeriodOption period = periods[position];

            holder.titleView.setText(period.labelResId);
            holder.iconView.setImageResource(period.optionValue);
        }

        @Override
        public int getItemCount() {
            return periods.length;
        }

        public static class PeriodViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            private final TextView titleView;
            private final ImageView iconView;
            private final PeriodOption[] periods;
            private final PeriodAdapter.OnPeriodClickListener listener;

            public PeriodViewHolder(View v, PeriodOption[] periods,
                                    PeriodAdapter.OnPeriodClickListener listener) {
                super(v);
                titleView = (TextView) v.findViewById(R.id.tv1);
                iconView = (ImageView) v.findViewById(R.id.image);

                this.periods = periods;
                this.listener = listener;

                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The option is looked up at click time from the current adapter position rather
                // than being captured at bind time.
                listener.onItemClick(periods[getAdapterPosition()]);
            }
        }
    }
}
