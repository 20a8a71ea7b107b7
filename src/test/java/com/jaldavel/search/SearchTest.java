/*
 * Drives the search screen end to end under Robolectric. Each test saves records straight through
 * DatabaseManager, walks from LaunchActivity to the home screen, and opens search from the drawer.
 * It then fills in criteria and starts a results screen, whose list adapter and total labels are
 * read back. The helpers must run in this order: record() before openSearch(), criteria set on the
 * same SearchViewActivity, then search(), which takes the next started activity. AppState.reset()
 * after each test clears what the records and screens left behind, so no test sees another's data.
 */
package com.jaldavel.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavel.android.R;
import com.jaldavel.android.RecordActivity;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountListAdapter;
import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.Record;
import unnamed.RecordListAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Searching records by text, amount, date range, category and account. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, so records saved by one test never show up in
        // another test's results.
        AppState.reset();
    }

    static void idle() {
        // Runs only the tasks already queued on the main looper; work that finishes on other
        // threads needs settle() instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() throws InterruptedException {
        // Twenty rounds of idling with 25 ms sleeps, about half a second, give background loading
        // time to post its results before the list is read.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(25);
        }
    }

    static void record(int type, String amount, String category, String sub, String account, String date, String remark) {
        Record r = new Record();
        r.setAmount(amount);
        r.setAmountToMain(amount);
        r.setCurrencyCode("USD");
        r.setCategoryName(category);
        r.setSubcategoryName(sub);
        // Type 10 stores the account as the in-payment account; every other type stores it as the
        // out-payment account.
        if (type == 10) r.setInPaymentName(account); else r.setOutPaymentName(account);
        r.setDate(date);
        r.setType(type);
        r.setRemark(remark);
        DatabaseManager.getInstance().saveRecord(r);
    }

    static Activity start(Intent intent) {
        try {
            // Builds whichever activity class the intent names and passes it the intent itself, so
            // its extras reach onCreate; an unknown class fails the test as an AssertionError.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The search screen as the home's drawer opens it. */
    static SearchViewActivity openSearch() {
        Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The launch flow may pass through several screens before the home screen, so each pass
        // builds the next activity the current one asked to start.
        while (!(current instanceof RecordActivity)) {
            idle();
            current = start(shadowOf(current).getNextStartedActivity());
        }
        ListView drawer = (ListView) current.findViewById(R.id.list_slidermenu);
        // Position 0 of the drawer is the entry that starts the search screen, as the cast on the
        // return shows.
        drawer.performItemClick(null, 0, 0);
        idle();
        return (SearchViewActivity) start(shadowOf(current).getNextStartedActivity());
    }

    static SearchResultViewActivity search(SearchViewActivity criteria) throws InterruptedException {
        criteria.findViewById(R.id.OK).performClick();
        idle();
        // Each press of OK queues one new results activity, so the same criteria screen can be
        // searched again after a filter changes.
        SearchResultViewActivity results = (SearchResultViewActivity) start(shadowOf(criteria).getNextStartedActivity());
        settle();
        return results;
    }

    static List<String> remarks(SearchResultViewActivity results) {
        // Reads the records straight from the results list's adapter, in the order the screen
        // shows them.
        Record[] found = ((RecordListAdapter) ((ListView) results.findViewById(R.id.ListView01)).getAdapter()).getRecords();
        List<String> remarks = new ArrayList<>();
        for (Record r : found) remarks.add(r.getRemark());
        return remarks;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void amount(SearchViewActivity criteria, int field, int... keys) {
        criteria.findViewById(field).performClick();
        // The calculator is the most recently shown dialog, and keys are pressed in order, so
        // button_4 then button_0 enters 40.
        Dialog calculator = ShadowDialog.getLatestDialog();
        for (int key : keys) calculator.findViewById(key).performClick();
        calculator.findViewById(R.id.button_ok).performClick();
        idle();
    }

    @Test
    public void aSearchByRemarkFindsOnlyTheMatchingRecords() throws Exception {
        String today = MoneyUtils.todayYyyyMmdd();
        record(20, "30", "Food", "Lunch", "Wallet", today, "noodles at Joe");
        record(20, "12", "Food", "Dinner", "Wallet", today, "rice noodles");
        record(20, "70", "Clothing", "Shoes", "Wallet", today, "boots");
        record(10, "500", "General income", "Salary", "Wallet", today, "pay");
        SearchViewActivity criteria = openSearch();
        ((EditText) criteria.findViewById(R.id.editText)).setText("noodles");
        SearchResultViewActivity results = search(criteria);
        // Both matches share a day and the later saved one is listed first; the boots and pay
        // records lack the word.
        assertEquals(java.util.Arrays.asList("rice noodles", "noodles at Joe"), remarks(results));
        // Expense is 30 + 12 = 42 and no income matches, so the balance is 0 − 42 = −42.
        assertEquals("US$ 42.00", text(results, R.id.expense_amount));
        assertEquals("US$ 0.00", text(results, R.id.income_amount));
        assertEquals("US$ -42.00", text(results, R.id.balance_amount));
    }

    @Test
    public void amountDateRangeCategoryAndAccountNarrowTheSearch() throws Exception {
        record(20, "30", "Food", "Lunch", "Wallet", "20260305", "a");
        record(20, "80", "Food", "Dinner", "Wallet", "20260306", "b");
        record(20, "60", "Food", "Dinner", "Bank", "20260307", "c");
        record(20, "50", "Food", "Lunch", "Wallet", "20260405", "d");
        record(10, "55", "General income", "Salary", "Wallet", "20260308", "e");
        SearchViewActivity criteria = openSearch();

        // Period: 1 to 31 March 2026, chosen in the range dialog.
        criteria.findViewById(R.id.date_range_layout).performClick();
        // DatePicker months count from zero, so month 2 is the third month of the year.
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) range.findViewById(R.id.from)).updateDate(2026, 2, 1);
        ((DatePicker) range.findViewById(R.id.to)).updateDate(2026, 2, 31);
        range.findViewById(R.id.ok).performClick();
        assertEquals("03/01/2026", text(criteria, R.id.date1));
        assertEquals("03/31/2026", text(criteria, R.id.date2));
        // Record d falls outside the chosen range; the other four come back newest first.
        assertEquals(java.util.Arrays.asList("e", "c", "b", "a"), remarks(search(criteria)));

        // Amount 40 to 70.
        amount(criteria, R.id.amount1, R.id.button_4, R.id.button_0);
        amount(criteria, R.id.amount2, R.id.button_7, R.id.button_0);
        // Of a 30, b 80, c 60 and e 55, only c and e lie between 40 and 70.
        assertEquals(java.util.Arrays.asList("e", "c"), remarks(search(criteria)));

        // Category: expense only.
        criteria.findViewById(R.id.category_layout).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.account_list)).performItemClick(null, 1, 1);
        idle();
        // Position 1 of the category list sets the filter to expense, as the label shows; record
        // e, saved as type 10, drops out and leaves c.
        assertEquals(criteria.getString(R.string.expense), text(criteria, R.id.category));
        assertEquals(java.util.Arrays.asList("c"), remarks(search(criteria)));

        // Account: Wallet only, which leaves nothing between 40 and 70 in March.
        criteria.findViewById(R.id.payment_layout).performClick();
        // The checkbox is cleared before Wallet's row is clicked, and the label check below
        // confirms that Wallet alone is chosen.
        Dialog accounts = ShadowDialog.getLatestDialog();
        ((CheckBox) accounts.findViewById(R.id.checkbox)).setChecked(false);
        ListView list = (ListView) accounts.findViewById(R.id.account_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by account name rather than by position, because the app decides
            // the order of the list.
            if (((AccountListAdapter) list.getAdapter()).getAccountList().getName(i).equals("Wallet")) {
                list.performItemClick(null, i, i);
            }
        }
        accounts.findViewById(R.id.OK).performClick();
        assertEquals("Wallet", text(criteria, R.id.account));
        SearchResultViewActivity results = search(criteria);
        // Record c was the only candidate left and it belongs to Bank, so both the list and the
        // expense total come back empty.
        assertEquals(0, remarks(results).size());
        assertEquals("US$ 0.00", text(results, R.id.expense_amount));
    }
}
