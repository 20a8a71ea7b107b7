/*
 * Shows the user's asset totals over a chosen month range as a line chart, with two tappable date
 * labels for the ends of the range. onCreate runs setup in a fixed order: it computes the range
 * from the stored start-day-of-month preference, fills the labels from it, styles the chart, then
 * loads the data. Loading builds the chart data on an IO thread and applies it on the main thread.
 * Picking a new start or end month in the dialog rewrites startDate or endDate and reloads. Each
 * chart Entry carries an EntryData whose date drives the x-axis labels and the marker popup.
 */
package com.jaldavel.account;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.jaldavel.android.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import unnamed.DateTextParser;
import unnamed.R;
import unnamed.AppUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import androidx.core.content.ContextCompat;
import unnamed.AssetsChartHelper;
import unnamed.MonthYearPickerDialog;

public class AssetsLineChartActivity extends BaseActivity {

    /**
     * Start of the charted range, set in initDateRange and rewritten by the start-month picker;
     * the background load reads it, so a change shows only after loadChartData runs.
     */
    private Calendar startDate;

    /**
     * End of the charted range; it starts as the current moment.
     */
    private Calendar endDate;

    private TextView startDateView;

    private TextView endDateView;

    private LineChart chart;

    /**
     * Handle of the pending background load. It is non-null only while a load is in flight and is
     * cleared when the result is applied; disposing it on reload or destroy keeps a superseded
     * result from being applied.
     */
    private Disposable loadDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_line_chart);
        // Order matters: the date views format startDate and endDate, and loadChartData needs both
        // the range and the configured chart.
        initDateRange();
        initDateViews();
        initChart();
        loadChartData();
    }

    @Override
    public void onDestroy() {
        // Stops a load that is still running so its callback doesn't touch the chart after the
        // activity is gone.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Sets a range that reaches three whole periods back from the current one, where a period
     * starts on the preferred day of month (default 1). Example with start day 25 and today the
     * 10th of month M: startDate goes to the 25th of M, then back 3 months to M-3. Because 10 <
     * 25, the current period began in M-1, so one more month back gives the 25th of M-4.
     */
    private void initDateRange() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int startDayOfMonth = sharedPreferences.getInt("START_DAY_OF_MONTH_KEY", 1);

        startDate = Calendar.getInstance();
        startDate.set(Calendar.DAY_OF_MONTH, startDayOfMonth);
        startDate.add(Calendar.MONTH, -3);

        endDate = Calendar.getInstance();
        boolean previousMonth = endDate.get(Calendar.DAY_OF_MONTH) < startDayOfMonth;
        if (previousMonth) {
            startDate.add(Calendar.MONTH, -1);
        }
    }

    private void initDateViews() {
        startDateView = (TextView) findViewById(R.id.activity_assets_line_chart_start_date_tv);
        startDateView.setTextColor(getChartColor());
        startDateView.setText(AssetsChartHelper.formatDate(this, startDate));

        endDateView = (TextView) findViewById(R.id.activity_assets_line_chart_end_date_tv);
        endDateView.setTextColor(getChartColor());
        endDateView.setText(AssetsChartHelper.formatDate(this, endDate));
    }

    private void initChart() {
        chart = (LineChart) findViewById(R.id.chart_bar);
        chart.setPinchZoom(true);
        // Offsets are given in dp and converted to pixels: 4 left, 8 top, 14 right and 8 bottom.
        chart.setExtraOffsets(AppUtils.dpToPx(4, this), AppUtils.dpToPx(8, this), AppUtils.dpToPx(14, this), AppUtils.dpToPx(8, this));

        XAxis xAxis = chart.getXAxis();
        xAxis.setTypeface(Typeface.DEFAULT_BOLD);
        xAxis.setTextColor(getChartColor());
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setLabelCount(4);
        xAxis.setAxisMinimum(0);
        // Granularity 1 keeps the x labels on whole values, which the formatter below treats as
        // entry indices.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                List<ILineDataSet> dataSets = chart.getLineData().getDataSets();
                if (dataSets != null && dataSets.size() > 0) {
                    ILineDataSet dataSet = dataSets.get(0);
                    if (dataSet != null && (int) value < dataSet.getEntryCount()) {
                        Entry entry = dataSet.getEntryForIndex((int) value);
                        // Every entry must carry an EntryData as its data, or this cast fails.
                        EntryData entryData = (EntryData) entry.getData();
                        return AssetsChartHelper.formatDate(AssetsLineChartActivity.this, entryData.date);
                    }
                }
                return "";
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(Typeface.DEFAULT_BOLD);
        leftAxis.setTextColor(ContextCompat.getColor(this, R.color.cm_expense));
        leftAxis.setDrawZeroLine(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawAxisLine(true);

        chart.getDescription().setText("");
        chart.getRendererRightYAxis().getPaintAxisLabels().setLinearText(false);

        Legend l = chart.getLegend();
        l.setEnabled(false);

        // While the chart is cleared during a load, this no-data text serves as the loading
        // message.
        chart.setNoDataText(getString(R.string.loading));
        chart.setNoDataTextColor(getChartColor());

        // The marker shows the date and amount of the highlighted point.
        MyMarkerView markerView = new MyMarkerView(this, R.layout.custom_marker_view);
        markerView.setChartView(chart);
        chart.setMarker(markerView);
    }

    /**
     * Disposes any previous load and clears the chart so it shows the loading text. It then builds
     * the LineData off the main thread and applies it on the main thread with a 300 ms x
     * animation.
     */
    private synchronized void loadChartData() {
        // Disposing first stops an older, slower load from overwriting the data for a newly chosen
        // range.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }

        chart.clear();
        chart.notifyDataSetChanged();
        chart.invalidate();

        loadDisposable = Observable.create(new ObservableOnSubscribe<LineData>() {
            @Override
            public void subscribe(ObservableEmitter<LineData> emitter) {
                emitter.onNext(buildLineData());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LineData>() {
                    @Override
                    public void accept(LineData lineData) {
                        chart.setData(lineData);
                        chart.notifyDataSetChanged();
                        chart.animateX(300);
                        // Marks that no load is pending, so later disposals skip this finished
                        // one.
                        loadDisposable = null;
                    }
                });
    }

    /**
     * Runs on the IO scheduler. A null entry list yields an empty LineData, which leaves the chart
     * in its no-data state.
     */
    private LineData buildLineData() {
        List<Entry> entries = AssetsChartHelper.getAssetEntries(this, startDate, endDate);
        if (entries == null) {
            return new LineData(Collections.<ILineDataSet>emptyList());
        }

        LineDataSet lineDataSet = new LineDataSet(entries, null);
        // A text size of 0 hides the per-point value labels; amounts appear only in the marker.
        lineDataSet.setValueTextSize(0f);
        lineDataSet.setColors(new int[]{getChartColor()});
        lineDataSet.setCircleColor(getChartColor());
        lineDataSet.setCircleHoleRadius(2);
        lineDataSet.setCircleRadius(3);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setHighlightEnabled(true);
        lineDataSet.setDrawHighlightIndicators(true);
        lineDataSet.setHighLightColor(getChartColor());
        List<ILineDataSet> lineDataSets = new ArrayList<>();
        lineDataSets.add(lineDataSet);
        return new LineData(lineDataSets);
    }

    @SuppressWarnings("unused")
    public void onStartDateClick(View v) {
        // Seeds the picker with the month and year shown on the label; Calendar months count from
        // 0, hence the minus one.
        Calendar date = Calendar.getInstance();
        String selectedDateText = startDateView.getText().toString();
        date.set(Calendar.YEAR, DateTextParser.parseYear(this, selectedDateText));
        date.set(Calendar.MONTH, DateTextParser.parseMonth(this, selectedDateText) - 1);

        final MonthYearPickerDialog myp = new MonthYearPickerDialog();
        myp.setDate(date);
        myp.setListener(new MonthYearPickerDialog.OnMonthYearSetListener() {
            @Override
            public void onMonthYearSet(int year, int month) {
                // The day is set to 1 before the year and month, so a large day such as 31 can't
                // spill into the following month when the new month is shorter.
                startDate.set(Calendar.DAY_OF_MONTH, 1);
                startDate.set(Calendar.YEAR, year);
                startDate.set(Calendar.MONTH, month);
                startDateView.setText(AssetsChartHelper.formatDate(AssetsLineChartActivity.this, startDate));

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AssetsLineChartActivity.this);
                int startDayOfMonth = sharedPreferences.getInt("START_DAY_OF_MONTH_KEY", 1);
                Calendar today = Calendar.getInstance();

                // The current period's month is today's month, or the month before it if today
                // precedes the start day. Months are compared as year*12+month so that a year end
                // still lines up: month index 11 of one year and month 0 of the next differ by 1.
                boolean previousMonth = today.get(Calendar.DAY_OF_MONTH) < startDayOfMonth;
                int monthOffset = previousMonth ? -1 : 0;
                // Choosing the current period's month sets the start to now; the month after it
                // sets the start to tomorrow; any other month starts on the preferred day.
                if (startDate.get(Calendar.YEAR) * 12 + startDate.get(Calendar.MONTH) == today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) + monthOffset) {
                    startDate.setTimeInMillis(today.getTimeInMillis());
                } else if (startDate.get(Calendar.YEAR) * 12 + startDate.get(Calendar.MONTH) == today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) + 1 + monthOffset) {
                    startDate.setTimeInMillis(today.getTimeInMillis());
                    startDate.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    startDate.set(Calendar.DAY_OF_MONTH, startDayOfMonth);
                }

                loadChartData();
            }
        });
        myp.show(getSupportFragmentManager(), "MonthYearPickerDialog");
    }

    @SuppressWarnings("unused")
    public void onEndDateClick(View v) {
        Calendar date = Calendar.getInstance();
        String selectedDateText = endDateView.getText().toString();
        date.set(Calendar.YEAR, DateTextParser.parseYear(this, selectedDateText));
        date.set(Calendar.MONTH, DateTextParser.parseMonth(this, selectedDateText) - 1);
        final MonthYearPickerDialog myp = new MonthYearPickerDialog();
        myp.setDate(date);
        myp.setListener(new MonthYearPickerDialog.OnMonthYearSetListener() {
            @Override
            public void onMonthYearSet(int year, int month) {
                // As with the start date, setting day 1 first keeps the month change from
                // overflowing.
                endDate.set(Calendar.DAY_OF_MONTH, 1);
                endDate.set(Calendar.YEAR, year);
                endDate.set(Calendar.MONTH, month);
                endDateView.setText(AssetsChartHelper.formatDate(AssetsLineChartActivity.this, endDate));

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AssetsLineChartActivity.this);
                int startDayOfMonth = sharedPreferences.getInt("START_DAY_OF_MONTH_KEY", 1);
                Calendar today = Calendar.getInstance();

                boolean previousMonth = today.get(Calendar.DAY_OF_MONTH) < startDayOfMonth;
                int monthOffset = previousMonth ? -1 : 0;
                // Choosing the current period's month ends the range now; any other month ends on
                // the day before the next period starts. With start day 1 and April chosen, adding
                // a month gives May, and day 0 rolls back to April 30; with start day 25 the end
                // is May 24.
                if (endDate.get(Calendar.YEAR) * 12 + endDate.get(Calendar.MONTH) == today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) + monthOffset) {
                    endDate.setTimeInMillis(today.getTimeInMillis());
                } else {
                    endDate.add(Calendar.MONTH, 1);
                    endDate.set(Calendar.DAY_OF_MONTH, startDayOfMonth - 1);
                }

                loadChartData();
            }
        });
        myp.show(getSupportFragmentManager(), "MonthYearPickerDialog");
    }

    /**
     * Chooses between two theme colors by the enabledByDefault flag; the labels, line, circles and
     * highlight all share this color.
     */
    private int getChartColor() {
        return AppUtils.enabledByDefault
                ? ContextCompat.getColor(this, R.color.billgreen_free)
                : ContextCompat.getColor(this, R.color.cm_blue);
    }

    /**
     * Payload attached to each chart Entry. Its date feeds the x-axis labels and the marker, and
     * label is the amount text that the marker formats.
     */
    public static class EntryData {

        public Calendar date;

        public String label;

        public EntryData(Calendar date, String label) {
            this.date = date;
            this.label = label;
        }
    }

}
