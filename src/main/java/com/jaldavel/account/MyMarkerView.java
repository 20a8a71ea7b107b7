/*
 * Popup marker for the asset line chart. When a point is highlighted, refreshContent reads the
 * EntryData attached to that entry and shows its date above the currency symbol and formatted
 * amount, and getOffset places the popup centered just above the point.
 */
package com.jaldavel.account;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import unnamed.DatabaseManager;
import unnamed.NumberFormatter;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import androidx.core.content.ContextCompat;
import unnamed.R;
import unnamed.AssetsChartHelper;

public class MyMarkerView extends MarkerView {

    /**
     * The main currency's symbol, read once when the marker is built.
     */
    private final String currencySymbol = MoneyUtils.currencySymbol(MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()));

    private TextView contentView;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        // The background uses the same theme color choice as the chart line.
        contentView = (TextView) findViewById(R.id.tvContent);
        contentView.setBackgroundColor(
                AppUtils.enabledByDefault
                        ? ContextCompat.getColor(context, R.color.billgreen_free)
                        : ContextCompat.getColor(context, R.color.cm_blue)
        );
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Every highlighted entry must carry an EntryData, or this cast fails.
        AssetsLineChartActivity.EntryData entryData = (AssetsLineChartActivity.EntryData) e.getData();
        contentView.setText(formatMarkerText(entryData));
        super.refreshContent(e, highlight);
    }

    private String formatMarkerText(AssetsLineChartActivity.EntryData entryData) {
        StringBuilder sb = new StringBuilder();

        // Date
        sb.append(AssetsChartHelper.formatDate(getContext(), entryData.date));

        sb.append("\n");

        // Currency
        sb.append(currencySymbol);

        sb.append(" ");

        // Amount
        sb.append(NumberFormatter.formatByDecimalSetting(DatabaseManager.getInstance().getDatabase(), entryData.label));

        return sb.toString();
    }

    @Override
    public MPPointF getOffset() {
        // Shifting left by half the width and up by the full height centers the popup above the
        // point; for example, a 100x40 view is drawn 50 px left and 40 px up.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
