/*
 * Tests the calendar screen under Robolectric. Helper methods save records straight through the
 * DatabaseManager singleton. openCalendar walks from the launcher activity to the home
 * RecordActivity, stores the last chosen day in default shared preferences and opens the calendar
 * through the home's menu item. A day cell is found by walking the view tree for the cell with
 * that date, and what the cell shows is read back by drawing it onto a legacy-mode canvas and
 * listing the text it drew. The main looper is idled after every click so that posted work and
 * started activities have happened before each assertion.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.calendar.DateWidgetDayCell;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.BaseAddNewRecordFragment;
import unnamed.DatabaseManager;
import unnamed.Record;
import unnamed.RecordListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar, a month of days with their totals, and a day's records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CalendarTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
        // openCalendar sets this flag to false for the launch, so it is put back here to keep
        // later tests starting from true.
        AppUtils.enabledByDefault = true;
    }

    static void idle() {
        // Runs every task queued on the main looper, so work posted by clicks and lifecycle calls
        // is done before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves one type 20 record in USD under Food, paid from Wallet. The amount and the amount in
     * the main currency are the same value, so day totals never depend on a conversion. The date
     * is eight digits: year, month, day.
     */
    static void expense(String amount, String sub, String date) {
        Record r = new Record();
        r.setAmount(amount);
        r.setAmountToMain(amount);
        r.setCurrencyCode("USD");
        r.setCategoryName("Food");
        r.setSubcategoryName(sub);
        r.setOutPaymentName("Wallet");
        r.setDate(date);
        r.setType(20);
        DatabaseManager.getInstance().saveRecord(r);
    }

    /**
     * Saves the type 10 counterpart of expense. It uses an in-payment instead of an out-payment,
     * so Wallet is the receiving side.
     */
    static void income(String amount, String date) {
        Record r = new Record();
        r.setAmount(amount);
        r.setAmountToMain(amount);
        r.setCurrencyCode("USD");
        r.setCategoryName("General income");
        r.setSubcategoryName("Salary");
        r.setInPaymentName("Wallet");
        r.setDate(date);
        r.setType(10);
        DatabaseManager.getInstance().saveRecord(r);
    }

    /**
     * The home as the launcher opens it, then its calendar menu (the paid version's calendar
     * screen), with 10 March 2026 as the day last chosen.
     */
    static ActivityController<CalendarViewActivity> openCalendar() {
        AppUtils.enabledByDefault = false;
        Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The launcher can pass through several activities, and each started intent is built and
        // set up in turn until the home is reached. If an activity starts nothing,
        // getNextStartedActivity returns null and start throws, so the loop cannot spin without a
        // next intent.
        while (!(current instanceof RecordActivity)) {
            idle();
            current = start(shadowOf(current).getNextStartedActivity());
        }
        // save_month counts from 0 like Calendar.MONTH, which is why 2 gives the "2026/3" title.
        // commit writes synchronously, so the calendar can read the values when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("save_year", 2026).putInt("save_month", 2).putInt("save_day", 10).commit();
        shadowOf(current).clickMenuItem(R.id.menu_calendar);
        idle();
        // The menu click only queues the intent. The activity is then built from that same intent,
        // so any extras the home put on it reach CalendarViewActivity.
        Intent calendar = shadowOf(current).getNextStartedActivity();
        assertEquals(CalendarViewActivity.class.getName(), calendar.getComponent().getClassName());
        return Robolectric.buildActivity(CalendarViewActivity.class, calendar).setup();
    }

    /**
     * Builds and sets up whatever activity class the intent names. A class that cannot be loaded
     * becomes a test failure instead of a checked exception.
     */
    static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search in child order for the day cell whose Calendar matches; month0 is
     * zero-based. It returns null when the shown grid has no such cell, and shown or tap then fail
     * with a NullPointerException.
     */
    static DateWidgetDayCell cell(View root, int year, int month0, int day) {
        if (root instanceof DateWidgetDayCell) {
            Calendar date = ((DateWidgetDayCell) root).getDate();
            if (date.get(Calendar.YEAR) == year && date.get(Calendar.MONTH) == month0
                    && date.get(Calendar.DAY_OF_MONTH) == day) return (DateWidgetDayCell) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                DateWidgetDayCell found = cell(((ViewGroup) root).getChildAt(i), year, month0, day);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What a day's cell shows: its day number and its totals. */
    static List<String> shown(DateWidgetDayCell cell) {
        // A cell that was never measured can have zero size, so it is laid out to 120 by 120 to
        // give draw an area to paint into.
        cell.layout(0, 0, 120, 120);
        Canvas canvas = new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        cell.draw(canvas);
        // With GraphicsMode LEGACY the canvas is backed by ShadowLegacyCanvas, which records each
        // drawText call. The returned list holds those texts in drawing order.
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    /**
     * A down event and an up event at (5,5) in the view's own coordinates, with equal times, make
     * a tap for the cell's touch handling. The idle afterwards lets the work it posts run.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /**
     * Reads the records behind the day list from its RecordListAdapter. The adapter's row count is
     * one higher, because its last row is the add row the second test clicks.
     */
    static Record[] dayList(CalendarViewActivity calendar) {
        return ((RecordListAdapter) ((ListView) calendar.findViewById(R.id.list_view)).getAdapter()).getRecords();
    }

    @Test
    public void theMonthShowsEachDaysIncomeAndExpenseTotals() {
        // Two expenses and one income fall on day 5, one expense falls later in the month, and one
        // falls in the next month, which must not show on this month's grid.
        expense("30", "Lunch", "20260305");
        expense("12.4", "Dinner", "20260305");
        income("500", "20260305");
        expense("7", "Lunch", "20260318");
        expense("9", "Lunch", "20260405");
        CalendarViewActivity calendar = openCalendar().get();
        View root = calendar.findViewById(R.id.calendar_view);
        assertEquals("2026/3", calendar.getSupportActionBar().getTitle().toString());
        // Drawing order is expense total, income total, then day number. The expenses 30 and 12.4
        // sum to 42.4, which is drawn as -42.
        assertEquals(java.util.Arrays.asList("-42", "500", "5"), shown(cell(root, 2026, 2, 5)));
        // Day 18 has only the 7 expense, so no income total is drawn.
        assertEquals(java.util.Arrays.asList("-7", "18"), shown(cell(root, 2026, 2, 18)));
        // A day with no records draws only its number.
        assertEquals(java.util.Arrays.asList("6"), shown(cell(root, 2026, 2, 6)));

        // The next-month action refills the same calendar view, so the root found earlier is still
        // valid and now holds the next month's cells.
        shadowOf(calendar).clickMenuItem(R.id.action_next_month);
        assertEquals("2026/4", calendar.getSupportActionBar().getTitle().toString());
        assertEquals(java.util.Arrays.asList("-9", "5"), shown(cell(root, 2026, 3, 5)));
    }

    @Test
    public void tappingADayListsItsRecordsAndItsLastRowAddsOneToThatDay() {
        expense("30", "Lunch", "20260305");
        expense("12", "Dinner", "20260305");
        expense("7", "Lunch", "20260318");
        ActivityController<CalendarViewActivity> screen = openCalendar();
        CalendarViewActivity calendar = screen.get();
        View root = calendar.findViewById(R.id.calendar_view);
        // No day has been tapped yet, so the list is empty even though the month has records.
        assertEquals(0, dayList(calendar).length);

        tap(cell(root, 2026, 2, 5));
        // The header shows the tapped day as MM/dd/yyyy.
        assertEquals("03/05/2026", ((TextView) calendar.findViewById(R.id.text_view)).getText().toString());
        assertEquals(2, dayList(calendar).length);

        ListView list = (ListView) calendar.findViewById(R.id.list_view);
        // The last position is the add row that follows the two records.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        idle();
        ShadowActivity.IntentForResult add = shadowOf(calendar).getNextStartedActivityForResult();
        // The form is started for a result with request code 15. The calendar gets the result back
        // later through receiveResult.
        assertEquals(15, add.requestCode);
        // The calendar is paused and stopped while the form is in front, then restarted and
        // resumed after the result arrives, following the order Android uses.
        screen.pause().stop();
        AddNewRecordActivity form = (AddNewRecordActivity) start(add.intent);
        idle();
        BaseAddNewRecordFragment expense = form.getCurrentFragment();
        // The keypad keys 8 then OK enter an amount of 8 before the form is saved.
        for (int key : new int[]{R.id.button_8, R.id.button_ok}) expense.getView().findViewById(key).performClick();
        expense.getView().findViewById(R.id.Save).performClick();
        idle();
        assertTrue(form.isFinishing());
        // Robolectric does not pass results between activities by itself, so the form's result
        // code and intent are delivered to the calendar by hand.
        shadowOf(calendar).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        screen.restart().resume();
        idle();

        Record[] day = dayList(calendar);
        // The new record lands on the tapped day. The list now has three records, and the expense
        // total becomes 30 + 12 + 8 = 50.
        assertEquals(3, day.length);
        assertEquals(java.util.Arrays.asList("-50", "5"), shown(cell(root, 2026, 2, 5)));
    }
}
