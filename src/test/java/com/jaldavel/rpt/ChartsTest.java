/*
 * Builds record sets in the database, drives the statistics screen to a date range, a flow and
 * filters, and follows the intents it starts into the pie, bar and curve chart screens. Results
 * are read three ways: the pie's static slice labels, the texts a chart view draws onto a canvas
 * recorded in legacy graphics mode, and private fields of the curve view read by reflection. Most
 * tests use marchRecords plus one extra record, so each expected figure can be traced to a few
 * amounts. The chart screens keep filter state in static fields, which tearDown puts back along
 * with the app state.
 */
package com.jaldavel.rpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jaldavel.android.R;
import com.jaldavel.android.RecordActivity;
import com.jaldavel.android.RecordListReportActivity;
import com.jaldavel.android.Statistic;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.Record;
import unnamed.TransactionFilterDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics screen and the pie, bar and curve charts it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChartsTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
        // includeZero is static, so it is put back here rather than with any screen.
        CurveChartActivity.includeZero = false;
        // The chart filters are static: a fresh dialog keeps one test's filters from the next.
        CurveChartActivity.filterDialog = new TransactionFilterDialog();
        // Called after the new dialog is in place, so it works from the fresh one.
        CurveChartActivity.applyFilterDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() throws InterruptedException {
        // Sleeping between idles lets work finished off the main thread post its results; 20
        // rounds of 25 ms cap the wait at about half a second.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(25);
        }
    }

    /**
     * Saves one record with the amount in both amount fields and USD. Type 10 gets only an in
     * account, 20 only an out account, and 30 the given account as out with Bank as in; the
     * assertions show 10, 20 and 30 counted as income, expense and transfer.
     */
    static Record record(int type, String amount, String category, String sub, String account, String date) {
        Record r = new Record();
        r.setAmount(amount);
        r.setAmountToMain(amount);
        r.setCurrencyCode("USD");
        r.setCategoryName(category);
        r.setSubcategoryName(sub);
        if (type != 10) r.setOutPaymentName(account);
        if (type != 20) r.setInPaymentName(type == 30 ? "Bank" : account);
        r.setDate(date);
        r.setType(type);
        DatabaseManager.getInstance().saveRecord(r);
        return r;
    }

    /** March 2026: two expense categories, one income, and records outside the month. */
    static void marchRecords() {
        // In range: Lunch 30, Shoes 50, Clothes 20 and income 500; the 999 Lunch falls in the
        // month after and the 40 Dinner in the month before, which the fling and range tests use.
        record(20, "30", "Food", "Lunch", "Wallet", "20260305");
        record(20, "50", "Clothing", "Shoes", "Wallet", "20260310");
        record(20, "20", "Clothing", "Clothes", "Wallet", "20260320");
        record(10, "500", "General income", "Salary", "Wallet", "20260301");
        record(20, "999", "Food", "Lunch", "Wallet", "20260401");
        record(20, "40", "Food", "Dinner", "Wallet", "20260215");
    }

    /** The statistics screen with its range set through its two date pickers (months 0-based). */
    static Statistic statistic(int y1, int m1, int d1, int y2, int m2, int d2) {
        return range(Robolectric.buildActivity(Statistic.class).setup().get(), y1, m1, d1, y2, m2, d2);
    }

    static Statistic range(Statistic st, int y1, int m1, int d1, int y2, int m2, int d2) {
        pickDate(st, R.id.startDateBtn, y1, m1, d1);
        pickDate(st, R.id.endDateBtn, y2, m2, d2);
        return st;
    }

    static void pickDate(Statistic st, int button, int y, int m, int d) {
        // The button opens a DatePickerDialog, which is set and confirmed as a user would, then
        // idled so the screen takes the date.
        st.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(y, m, d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if the last step opened some other screen, rather than building the wrong
        // activity.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The texts a view draws, in order. */
    static List<String> drawn(View v) {
        // Exact measure specs give the view a 480-pixel width to lay out in; the height comes from
        // its own measure.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, v.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        // In legacy graphics mode the canvas is shadowed by ShadowLegacyCanvas, which records each
        // text drawn; the history is read back in drawing order.
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    static void touch(unnamed.PieChartView pie, int action) {
        // The event sits at the pie's centerX and centerY, so a down followed by an up makes a tap
        // on the centre.
        pie.onTouchEvent(MotionEvent.obtain(0, 0, action, pie.centerX, pie.centerY, 0));
    }

    static View barRows(BarChartActivity bar) {
        // Only the flipper's current child is drawn and checked.
        return ((ViewFlipper) bar.findViewById(R.id.vf)).getCurrentView();
    }

    @Test
    public void aMonthsPieGivesEachCategorysTotalAndShare() throws Exception {
        marchRecords();
        // The home's drawer opens the statistics screen.
        Activity home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Follows each screen the last one started, from the launcher through Main, until the home
        // screen is reached; the first run's path needs no input.
        while (!(home instanceof RecordActivity)) {
            idle();
            Intent next = shadowOf(home).getNextStartedActivity();
            home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        int entry = 0;
        // The drawer entry is found by its title rather than a fixed position.
        while (!home.getString(R.string.mainView_optionsMenu_statistics).equals(
                ((unnamed.DrawerItem) drawer.getAdapter().getItem(entry)).getTitle())) entry++;
        drawer.performItemClick(null, entry, entry);
        // Months are 0-based, so 2 is the third month and day 31 its last day.
        Statistic st = range(open(home, Statistic.class), 2026, 2, 1, 2026, 2, 31);
        st.findViewById(R.id.pieChart_button).performClick();
        PieChart pie = open(st, PieChart.class);
        // Only in-range expenses count: Clothing 50 + 20 = 70 and Food 30 make 100, so 70.0% and
        // 30.0%, largest first. sliceLabels is static and holds the labels of the pie opened last.
        assertArrayEquals(new String[]{"Clothing  US$70  (70.0%)", "Food  US$30  (30.0%)"}, PieChart.sliceLabels);
        List<String> texts = drawn(pie.chartView);
        assertTrue(texts.toString(), texts.contains("03/01/2026 ～ 03/31/2026"));
        assertTrue(texts.toString(), texts.contains("Total US$100"));

        // The centre of the pie opens the selected category's subcategories.
        touch(pie.chartView, MotionEvent.ACTION_DOWN);
        touch(pie.chartView, MotionEvent.ACTION_UP);
        PieChart sub = open(pie, PieChart.class);
        // Within Clothing, Shoes 50 of 70 is 71.4% and Clothes 20 is 28.6%.
        assertArrayEquals(new String[]{"Shoes  US$50  (71.4%)", "Clothes  US$20  (28.6%)"}, PieChart.sliceLabels);
    }

    @Test
    public void theFlowChoiceAndTheTransferBoxDecideWhatThePieCounts() {
        marchRecords();
        record(30, "200", "Transfer", "General transfer", "Wallet", "20260312");
        Statistic st = statistic(2026, 2, 1, 2026, 2, 31);
        // The income flow leaves only the 500 salary.
        st.findViewById(R.id.incomeBtn).performClick();
        st.findViewById(R.id.pieChart_button).performClick();
        open(st, PieChart.class);
        assertArrayEquals(new String[]{"General income  US$500  (100.0%)"}, PieChart.sliceLabels);

        st.findViewById(R.id.expendBtn).performClick();
        // With the expense flow and transfers included, the 200 transfer becomes a slice: 200, 70
        // and 30 of 300 give 66.7%, 23.3% and 10.0%.
        st.findViewById(R.id.incl_transfer).performClick();
        st.findViewById(R.id.pieChart_button).performClick();
        open(st, PieChart.class);
        assertArrayEquals(new String[]{"Transfer  US$200  (66.7%)", "Clothing  US$70  (23.3%)", "Food  US$30  (10.0%)"},
                PieChart.sliceLabels);
    }

    @Test
    public void theAccountAndCategoryFiltersLimitThePie() {
        marchRecords();
        record(20, "60", "Food", "Dinner", "Bank", "20260311");
        Statistic st = statistic(2026, 2, 1, 2026, 2, 31);
        st.showFilterDialog(null);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();

        // Accounts: only Bank.
        filter.getListView().performItemClick(null, 0, 0);
        // Item 0 of the filter list opened the account choice; unchecking its box clears every
        // account, so only the Bank row clicked below is chosen.
        android.app.Dialog accounts = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) accounts.findViewById(R.id.checkbox)).setChecked(false);
        ListView accountList = (ListView) accounts.findViewById(R.id.account_list);
        // Bank's row is looked up by name; if it were missing, row -1 would be clicked.
        int bank = -1;
        for (int i = 0; i < accountList.getAdapter().getCount(); i++) {
            if (((unnamed.AccountListAdapter) accountList.getAdapter()).getAccountList().getName(i).equals("Bank")) bank = i;
        }
        accountList.performItemClick(null, bank, bank);
        // OK closes the account choice and the filter dialog's positive button applies it; idling
        // lets the screen take the filters before the pie opens.
        accounts.findViewById(R.id.OK).performClick();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        st.findViewById(R.id.pieChart_button).performClick();
        open(st, PieChart.class);
        // Only the new 60 Dinner is on Bank, so Food is the sole slice.
        assertArrayEquals(new String[]{"Food  US$60  (100.0%)"}, PieChart.sliceLabels);

        // Then, with every account again, expense subcategories: only Lunch.
        st.showFilterDialog(null);
        filter = (AlertDialog) ShadowDialog.getLatestDialog();
        filter.getListView().performItemClick(null, 0, 0);
        accounts = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) accounts.findViewById(R.id.checkbox)).setChecked(true);
        accounts.findViewById(R.id.OK).performClick();
        // Item 1 opens the category choice.
        filter.getListView().performItemClick(null, 1, 1);
        android.app.Dialog categories = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) categories.findViewById(R.id.checkbox)).setChecked(false);
        android.widget.ExpandableListView tree = (android.widget.ExpandableListView) categories.findViewById(R.id.ExpandableListView);
        tree.expandGroup(0);
        // The packed position names child 1 of group 0, turned into its row in the flattened list
        // once the group is expanded; the result expects that child to be Lunch, leaving only the
        // 30 Lunch in range.
        int lunch = tree.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(0, 1));
        tree.performItemClick(null, lunch, 0);
        categories.findViewById(R.id.OK).performClick();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        st.findViewById(R.id.pieChart_button).performClick();
        open(st, PieChart.class);
        assertArrayEquals(new String[]{"Food  US$30  (100.0%)"}, PieChart.sliceLabels);
    }

    @Test
    public void theBarChartGivesTheMonthsSubcategoryValuesAndMovesByMonth() throws Exception {
        marchRecords();
        Statistic st = statistic(2026, 2, 1, 2026, 2, 31);
        st.findViewById(R.id.status_button).performClick();
        BarChartActivity bar = open(st, BarChartActivity.class);
        // Rows go by expense amount, largest first, each with its share of the 100 total; expenses
        // are drawn as negatives.
        assertEquals(Arrays.asList("Clothing  Shoes -50.0", "50%", "Food  Lunch -30.0", "30%", "Clothing  Clothes -20.0", "20%",
                "Sum 3 categories US$ -100"), drawn(barRows(bar)));

        // A leftward fling moves to April, a rightward one from there back to March and on to February.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 10, 0);
        // A negative x velocity, a swipe from 400 to 100, moves to the next month, where only the
        // 999 Lunch lies.
        bar.onFling(down, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 10, 0), -2000, 0);
        assertEquals(Arrays.asList("Food  Lunch -999.0", "100%", "Sum 1 categories US$ -999"), drawn(barRows(bar)));
        // Two rightward flings: back to the first month, then on to the month before, which holds
        // only the 40 Dinner.
        bar.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0),
                MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 400, 10, 0), 2000, 0);
        bar.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0),
                MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 400, 10, 0), 2000, 0);
        assertEquals(Arrays.asList("Food  Dinner -40.0", "100%", "Sum 1 categories US$ -40"), drawn(barRows(bar)));
    }

    @Test
    public void aBarsRowOpensTheRecordsOfItsSubcategory() throws Exception {
        marchRecords();
        // A second Shoes record makes that row's list hold two records totalling 50 + 15 = 65.
        record(20, "15", "Clothing", "Shoes", "Wallet", "20260325");
        Statistic st = statistic(2026, 2, 1, 2026, 2, 31);
        st.findViewById(R.id.status_button).performClick();
        BarChartActivity bar = open(st, BarChartActivity.class);
        BarChartActivity.BarChartView rows = (BarChartActivity.BarChartView) barRows(bar);
        // Row 0 is Shoes, the largest subcategory at 65.
        rows.selectedRow = 0;
        rows.openRecordList(0, 0, bar.scrollView, bar);
        RecordListReportActivity list = open(bar, RecordListReportActivity.class);
        // settle gives the list's records more time to arrive than a single idle would.
        settle();
        assertEquals("Clothing - Shoes", ((TextView) list.findViewById(R.id.subcategory_name)).getText().toString());
        assertEquals("US$ -65.00", ((TextView) list.findViewById(R.id.subcategory_amount)).getText().toString());
        ListView records = (ListView) list.findViewById(R.id.ListView01);
        assertEquals(2, ((unnamed.RecordListAdapter) records.getAdapter()).getRecords().length);
    }

    @Test
    public void theRangeChosenInTheBarChartsTitleIsCharted() {
        marchRecords();
        Statistic st = statistic(2026, 2, 1, 2026, 2, 31);
        st.findViewById(R.id.status_button).performClick();
        BarChartActivity bar = open(st, BarChartActivity.class);
        // The title's date selector opens a dialog with from and to pickers; with 0-based months,
        // 1 and 2 are the second and third months.
        bar.dateSelector.showDatePicker();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) dialog.findViewById(R.id.from)).updateDate(2026, 1, 1);
        ((android.widget.DatePicker) dialog.findViewById(R.id.to)).updateDate(2026, 2, 9);
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("02/01/2026～03/09/2026", ((TextView) bar.findViewById(R.id.date)).getText().toString());
        // The new range holds Dinner 40 and Lunch 30 of 70; 40/70 is 57.1% and 30/70 is 42.9%,
        // shown as 57% and 42%, so the share is cut, not rounded.
        assertEquals(Arrays.asList("Food  Dinner -40.0", "57%", "Food  Lunch -30.0", "42%", "Sum 2 categories US$ -70"),
                drawn(barRows(bar)));
    }

    @Test
    public void theCurvesPointsAreTheDailyAndMonthlyTotals() throws Exception {
        marchRecords();
        // A second Lunch on the day of the 30 makes that day's expense 35.
        record(20, "5", "Food", "Lunch", "Wallet", "20260305");
        Statistic st = statistic(2026, 1, 1, 2026, 2, 31);
        // This flow gives the curve both series: values[0] is expense and values[1] is income, as
        // read below.
        st.findViewById(R.id.expenseAndIncomeBtn).performClick();
        st.findViewById(R.id.trends_button).performClick();
        CurveChartActivity curve = open(st, CurveChartActivity.class);
        CurveChartActivity.CurveChartView view = (CurveChartActivity.CurveChartView)
                ((android.view.ViewGroup) curve.findViewById(android.R.id.content)).getChildAt(0);
        String[] labels = (String[]) field(view, "pointLabels");
        String[][] values = (String[][]) field(view, "valueStrings");
        // One daily point per day of the 28- and 31-day months gives 59 labels, each written as
        // yyyyMMdd.
        assertEquals(59, labels.length);
        int march5 = Arrays.asList(labels).indexOf("20260305");
        int march1 = Arrays.asList(labels).indexOf("20260301");
        assertEquals(35.0, Double.parseDouble(values[0][march5]), 0);
        assertEquals(500.0, Double.parseDouble(values[1][march1]), 0);
        // A day with only income still has an expense value, 0.
        assertEquals(0.0, Double.parseDouble(values[0][march1]), 0);

        // Mode 2 switches to one point per month and rebuilds the labels and values, so both
        // fields are read again.
        view.setChartMode(2);
        labels = (String[]) field(view, "pointLabels");
        values = (String[][]) field(view, "valueStrings");
        assertEquals("2026-02", labels[0]);
        assertEquals("2026-03", labels[1]);
        assertEquals(40.0, Double.parseDouble(values[0][0]), 0);
        // Monthly expense: 40 in the first month and 30 + 5 + 50 + 20 = 105 in the second.
        assertEquals(105.0, Double.parseDouble(values[0][1]), 0);
        assertEquals(500.0, Double.parseDouble(values[1][1]), 0);

        // The tooltip's icon opens the bar chart of the point under the slider.
        view.selectedIndex = 1;
        // Index 1 is the second month, so its bar chart opens on that whole month with the date
        // selector hidden.
        view.openDetailActivity();
        BarChartActivity detail = open(curve, BarChartActivity.class);
        assertEquals("03/01/2026～03/31/2026", ((TextView) detail.findViewById(R.id.date)).getText().toString());
        assertEquals(View.GONE, detail.dateSelector.getVisibility());
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, so the field
        // must be declared there; setAccessible lets private fields be read.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
