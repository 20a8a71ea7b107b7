/*
 * Seeds two accounts and two dated records straight into the database, then opens the asset chart
 * screen. It checks the chart's start date, the totals it plots and the marker shown on a tap. All
 * dates come from the current day, so the expected series depends on whether the test runs on the
 * 1st.
 */
package com.jaldavel.account;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.AccountsTest;
import com.jaldavel.android.R;
import com.jaldavel.android.addnewrecord.AddRecordTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import unnamed.AppState;
import unnamed.MoneyUtils;

import static org.junit.Assert.assertEquals;

/** The asset trend chart, started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class AssetsLineChartTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test, whatever its outcome.
        AppState.reset();
    }

    @Test
    public void theChartShowsTheTotalOfAllAccountsAtEachMonthAndToday() {
        AccountManagement am = AccountsTest.open();
        // Opening amounts of 100 and 500 make every total start at 600.
        AccountsTest.addAccount(am, "Wallet", "100");
        AccountsTest.addAccount(am, "Savings", "500");
        Calendar today = Calendar.getInstance();
        Calendar twoMonthsBack = Calendar.getInstance();
        // The day is set to the 2nd before moving back two months. That puts the expense after
        // that month's 1st point, and it avoids the clamping Calendar.add applies when it starts
        // from a day such as the 31st.
        twoMonthsBack.set(Calendar.DAY_OF_MONTH, 2);
        twoMonthsBack.add(Calendar.MONTH, -2);
        AccountsTest.saveRecord(20, "30", "Wallet", MoneyUtils.formatYyyyMmdd(twoMonthsBack));
        // AccountsTest.saveRecord books type 20 out of the account and type 10 into it.
        AccountsTest.saveRecord(10, "45", "Savings", MoneyUtils.formatYyyyMmdd(today));

        AssetsLineChartActivity screen = Robolectric.buildActivity(AssetsLineChartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AssetsLineChartActivity.class)).setup().get();
        final LineChart chart = (LineChart) screen.findViewById(R.id.chart_bar);
        // Waits through AddRecordTest.until for the chart's data to exist before anything reads
        // it.
        AddRecordTest.until(() -> chart.getLineData() != null);

        // Start day 1: from the 1st three months back, one point a month, and today.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, -3);
        assertEquals(String.format("%tY/%<tm/01", start),
                ((TextView) screen.findViewById(R.id.activity_assets_line_chart_start_date_tv)).getText().toString());
        ILineDataSet line = chart.getLineData().getDataSets().get(0);
        StringBuilder totals = new StringBuilder();
        for (int i = 0; i < line.getEntryCount(); i++) {
            totals.append(((AssetsLineChartActivity.EntryData) line.getEntryForIndex(i).getData()).label).append(' ');
        }
        // The 30 spent on the 2nd two months back shows from the next 1st; the 45 received today
        // only in today's point (on a 1st, the month's point is today's).
        assertEquals(today.get(Calendar.DAY_OF_MONTH) == 1 ? "600 600 570 615 " : "600 600 570 570 615 ", totals.toString());
        assertEquals(615f, line.getEntryForIndex(line.getEntryCount() - 1).getY(), 0.001);

        // A tap on the last point shows its date and amount in the marker.
        chart.measure(800, 600);
        // The chart needs a size before a touch can land on a point.
        chart.layout(0, 0, 800, 600);
        long now = SystemClock.uptimeMillis();
        // x = 799 is at the right edge, nearest the last point, which is today's.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 799, 300, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 799, 300, 0));
        assertEquals(String.format("%tY/%<tm/%<td", today) + "\nUS$ 615.00",
                ((TextView) chart.getMarker().findViewById(R.id.tvContent)).getText().toString());
    }
}
