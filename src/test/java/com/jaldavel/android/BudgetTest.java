/*
 * Tests budget totals, per-category budgets and the alerts raised as spending grows. Helpers set
 * the total on the popup keypad and set category shares through a seek-bar dialog. Others save
 * expenses straight to the database or through the records home's add form, and read rows back.
 * The screen is rebuilt after changes so the checks read what was stored, and checkAlerts is also
 * called directly with a date to test the month rule.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import unnamed.AppState;
import unnamed.BaseAddNewRecordFragment;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.Record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Budgets per category and period, and the budget alert after a save. */
@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Dated today, so the expense falls in the current budget period.
     */
    static void expense(String amount, String category, String subcategory) {
        expense(amount, category, subcategory, MoneyUtils.todayYyyyMmdd());
    }

    /**
     * Every expense is type 20 out of the account named "Cash", in USD, with the main-currency
     * amount equal to the amount.
     */
    static void expense(String amount, String category, String subcategory, String date) {
        Record r = new Record();
        r.setAmount(amount);
        r.setAmountToMain(amount);
        r.setCurrencyCode("USD");
        r.setCategoryName(category);
        r.setSubcategoryName(subcategory);
        r.setOutPaymentName("Cash");
        r.setDate(date);
        r.setType(20);
        DatabaseManager.getInstance().saveRecord(r);
    }

    /** Types the total on the screen's popup keypad and closes it with "=". */
    static void typeTotal(BudgetManagementActivity screen, int... keys) {
        // A tap on the field opens the keypad as a popup, found as the application's latest popup
        // window; the keys are digit button ids, pressed in order.
        screen.findViewById(R.id.budget_input).performClick();
        PopupWindow keypad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (int key : keys) keypad.getContentView().findViewById(key).performClick();
        keypad.getContentView().findViewById(R.id.button_ok).performClick();
        idle();
    }

    /** Opens the budget of the category at row and sets it to percent of the total. */
    static void setCategoryBudget(BudgetManagementActivity screen, int row, int percent) {
        ListView list = (ListView) screen.findViewById(R.id.budget_detail_list);
        // A tap on the row opens the dialog. Its seek-bar progress is the category's percent of
        // the total, and it is saved with the positive button.
        list.performItemClick(null, row, row);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) shadowOf(dialog).getView().findViewById(R.id.seekbar)).setProgress(percent);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String rowText(BudgetManagementActivity screen, int row, int id) {
        ListView list = (ListView) screen.findViewById(R.id.budget_detail_list);
        // A fresh row is built on every call, so this works before the list is laid out.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void monthlyCategoryBudgetShowsWhatIsSpentAndLeft() {
        BudgetManagementActivity screen = Robolectric.buildActivity(BudgetManagementActivity.class).setup().get();
        // 1, 0, 0, 0 makes 1000; the checkbox after it turns on per-category budgets before a
        // category is set.
        typeTotal(screen, R.id.button_1, R.id.button_0, R.id.button_0, R.id.button_0);
        assertEquals("1000", ((TextView) screen.findViewById(R.id.budget_input)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.budget_detail_budget)).setChecked(true);
        setCategoryBudget(screen, 0, 30); // Food: 30 % of 1000
        expense("120", "Food", "Lunch");

        // A rebuilt screen shows what was stored: 30 % of 1000 is 300, and 300 minus the 120 spent
        // leaves 180.
        screen = Robolectric.buildActivity(BudgetManagementActivity.class).setup().get();
        assertEquals("1000", ((TextView) screen.findViewById(R.id.budget_input)).getText().toString());
        assertEquals("Food", rowText(screen, 0, R.id.category));
        assertEquals("300.00", rowText(screen, 0, R.id.budget));
        assertEquals("120.00", rowText(screen, 0, R.id.expense));
        assertEquals("180.00", rowText(screen, 0, R.id.balance));
    }

    /** The program's path on a fresh install: launcher, Main, the records home. */
    static RecordActivity openHome() {
        Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Follows each started intent, idling first so the start posted by the current screen has
        // run, until the records home is reached.
        while (!(current instanceof RecordActivity)) {
            idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            try {
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        return (RecordActivity) current;
    }

    /** On the home, taps the list's "add new" row, types the amount on the form, saves and returns. */
    static void addExpenseThroughTheForm(RecordActivity home, int... keys) {
        ViewGroup pages = (ViewGroup) home.findViewById(R.id.infinitePageView1);
        for (int i = 0; i < pages.getChildCount(); i++) {
            ListView list = (ListView) pages.getChildAt(i).findViewById(R.id.ListView01);
            // The pager holds several pages. The first page whose adapter has finished loading is
            // used, and its last row is the "add new" row.
            if (!((unnamed.RecordListAdapter) list.getAdapter()).getLoading()) {
                int add = list.getAdapter().getCount() - 1;
                list.performItemClick(null, add, add);
                break;
            }
        }
        idle();
        // The form was started for a result, so that result is handed back to the home below,
        // which lets the home react to the save.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        AddNewRecordActivity form = Robolectric.buildActivity(AddNewRecordActivity.class, request.intent).setup().get();
        idle();
        BaseAddNewRecordFragment page = form.getCurrentFragment();
        for (int key : keys) page.getView().findViewById(key).performClick();
        // OK closes the keypad with the typed amount, then Save stores the record and finishes the
        // form.
        page.getView().findViewById(R.id.button_ok).performClick();
        page.getView().findViewById(R.id.Save).performClick();
        idle();
        assertTrue(form.isFinishing());
        shadowOf(home).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    @Test
    public void overBudgetTheAlertShowsAfterTheSave() {
        BudgetManagementActivity screen = Robolectric.buildActivity(BudgetManagementActivity.class).setup().get();
        // 1, 0, 0 sets a total of 100, and the warning checkbox after it turns alerts on.
        typeTotal(screen, R.id.button_1, R.id.button_0, R.id.button_0);
        ((CheckBox) screen.findViewById(R.id.budget_warning)).setChecked(true);
        RecordActivity home = openHome();
        addExpenseThroughTheForm(home, R.id.button_2, R.id.button_0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // 20 of 100: 80 % left, above the 50 % threshold

        addExpenseThroughTheForm(home, R.id.button_4, R.id.button_0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog(); // 60 of 100: 40 % left
        assertTrue(alert.isShowing());
        // The 60 in the message is the percent already spent.
        assertEquals(home.getString(R.string.budget_alert, 60, home.getString(R.string.total_budget)),
                shadowOf(alert).getMessage());
    }

    @Test
    public void categoryAlertsOncePerTenPointStepAndOnlyForTheBudgetMonth() {
        BudgetManagementActivity screen = Robolectric.buildActivity(BudgetManagementActivity.class).setup().get();
        typeTotal(screen, R.id.button_1, R.id.button_0, R.id.button_0, R.id.button_0);
        ((CheckBox) screen.findViewById(R.id.budget_warning)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.budget_detail_budget)).setChecked(true);
        setCategoryBudget(screen, 0, 30); // Food: 300
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        String before = MoneyUtils.formatYyyyMmdd(lastMonth), today = MoneyUtils.todayYyyyMmdd();
        DatabaseManager db = DatabaseManager.getInstance();

        // The dialog that is latest now is the baseline: if it is still the latest after a check,
        // no alert was shown.
        AlertDialog budgetDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Last month's 250 is checked against last month's date. It raises no alert and does not
        // count toward this month's total.
        expense("250", "Food", "Lunch", before);
        BudgetManagementActivity.checkAlerts(screen, db, "Food", before);
        assertEquals(budgetDialog, ShadowAlertDialog.getLatestAlertDialog());

        // 200 of 300 is 66.7 % spent, which is reported as the 60 step.
        expense("200", "Food", "Lunch"); // 200 of 300: a third left
        BudgetManagementActivity.checkAlerts(screen, db, "Food", today);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.budget_alert, 60, "Food " + screen.getString(R.string.budget)),
                shadowOf(alert).getMessage());

        // 205 of 300 is 68.3 %, still in the 60 step, so no new dialog appears.
        expense("5", "Food", "Lunch"); // still in the same ten-point step
        BudgetManagementActivity.checkAlerts(screen, db, "Food", today);
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
        // 230 of 300 is 76.7 %, which is the 70 step, so a new alert appears.
        expense("25", "Food", "Lunch"); // 230 of 300
        BudgetManagementActivity.checkAlerts(screen, db, "Food", today);
        assertEquals(screen.getString(R.string.budget_alert, 70, "Food " + screen.getString(R.string.budget)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void anAlertThresholdWhoseAmountHasCentsIsSavedAsSet() {
        BudgetManagementActivity screen = Robolectric.buildActivity(BudgetManagementActivity.class).setup().get();
        // 1, 8, 5, 0 makes 1850, and 33 % of that is 610.50, an amount with cents.
        typeTotal(screen, R.id.button_1, R.id.button_8, R.id.button_5, R.id.button_0);
        screen.showPercentSetting(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) shadowOf(dialog).getView().findViewById(R.id.seekbar)).setProgress(33); // 610.50
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The stored threshold reads back as the percent 33, not as the amount.
        assertEquals(33f, PreferenceManager.getDefaultSharedPreferences(screen).getFloat("BUDGET_THRESHOLD_KEY", 0), 0.01f);
    }
}
