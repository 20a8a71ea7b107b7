/*
 * A compact, display-only line chart of recent asset totals for embedding in a layout. The
 * constructor styles it: x labels are entry dates, the y-axis shows only its lowest and highest
 * labels, and zooming and tap or drag highlighting are off. reloadData clears the chart so it
 * shows the loading text. It then builds the data from recent asset entries on an IO thread and
 * applies it on the main thread with a short animation.
 */
package com.jaldavel.account;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import androidx.core.content.ContextCompat;
import unnamed.R;
import unnamed.AssetsChartHelper;

public class SimpleAssetsLineChart extends LineChart {

    public SimpleAssetsLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.WHITE);
        // Extra offsets are given in dp: 2 on the left, top and bottom, and 12 on the right.
        setExtraOffsets(AppUtils.dpToPx(2, getContext()), AppUtils.dpToPx(2, getContext()), AppUtils.dpToPx(12, getContext()), AppUtils.dpToPx(2, getContext()));

        // Set x-axis
        XAxis xAxis = getXAxis();
        xAxis.setTextColor(getChartColor());
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(4);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                List<ILineDataSet> dataSets = getLineData().getDataSets();
                if (dataSets != null && dataSets.size() > 0) {
                    ILineDataSet dataSet = dataSets.get(0);
                    if (dataSet != null && (int) value < dataSet.getEntryCount()) {
                        Entry entry = dataSet.getEntryForIndex((int) value);
                        AssetsLineChartActivity.EntryData entryData = (AssetsLineChartActivity.EntryData) entry.getData();
                        return AssetsChartHelper.formatDate(getContext(), entryData.date);
                    }
                }
                return "";
            }
        });

        // Set y-axis
        IAxisValueFormatter yAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (value == axis.mEntries[0] || value == axis.mEntries[axis.mEntryCount - 1]) {
                    DecimalFormat format = new DecimalFormat("###,###,##0");
                    return format.format(value);
                } else {
                    return "";
                }
            }
        };
        YAxis axis = getAxisLeft();
        axis.setTextColor(ContextCompat.getColor(getContext(), R.color.cm_expense));
        axis.setDrawGridLines(false);
        axis.setValueFormatter(yAxisValueFormatter);
        axis.setDrawZeroLine(false);

        YAxis y = getAxisRight();
        y.setDrawGridLines(false);
        // The right axis is turned off entirely, so only the left axis draws.
        y.setEnabled(false);
        y.setDrawLabels(false);

        getDescription().setText("");
        getRendererRightYAxis().getPaintAxisLabels().setLinearText(false);
        getLegend().setEnabled(false);

        // Together with the highlight switches below, this leaves the chart without touch
        // interaction.
        setScaleEnabled(false);

        setNoDataText(context.getString(R.string.loading));
        setNoDataTextColor(getChartColor());

        setHighlightPerDragEnabled(false);
        setHighlightPerTapEnabled(false);
    }

    public void reloadData() {
        // Clearing first makes the no-data text show as a loading message until the new data
        // arrives.
        clear();
        notifyDataSetChanged();
        invalidate();

        Observable.create(new ObservableOnSubscribe<LineData>() {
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
                        // Runs on the main thread, where chart updates are applied.
                        setData(lineData);
                        notifyDataSetChanged();
                        animateX(300);
                    }
                });
    }

    private LineData buildLineData() {
        // Entries come from the helper's recent list and must carry EntryData, which the x-axis
        // formatter casts.
        List<Entry> entries = AssetsChartHelper.getRecentAssetEntries(getContext());
        LineDataSet lineDataSet = new LineDataSet(entries, null);
        lineDataSet.setValueTextSize(0f);
        lineDataSet.setColor(getChartColor());
        // Point circles are turned off, so only the line is drawn.
        lineDataSet.setDrawCircles(false);
        lineDataSet.setHighlightEnabled(true);
        lineDataSet.setDrawHighlightIndicators(true);
        lineDataSet.setHighLightColor(Color.BLACK);
        List<ILineDataSet> lineDataSets = new ArrayList<>();
        lineDataSets.add(lineDataSet);
        return new LineData(lineDataSets);
    }

    private int getChartColor() {
        Context context = getContext();
        return AppUtils.enabledByDefault
                ? ContextCompat.getColor(context, R.color.billgreen_free)
                : ContextCompat.getColor(context, R.color.cm_blue);
    }
}
