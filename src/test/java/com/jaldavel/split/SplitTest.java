/*
 * Covers splitting one saved record into several parts through SplitViewActivity. openSplit()
 * saves a 100 lunch, walks the launch flow to the home screen, taps the record to open its detail
 * dialog and presses split there. It then builds the split screen from the captured result
 * request. Amounts are typed through each row's calculator, and the results are checked with raw
 * SQL on the app's database through count(). AppState.reset() after each test clears the saved
 * records.
 */
package com.jaldavel.split;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavel.android.R;
import com.jaldavel.android.RecordActivity;
import com.jaldavel.android.RecordFragment;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.Record;
import unnamed.RecordListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splitting one record into several. */
@RunWith(RobolectricTestRunner.class)
public class SplitTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    /**
     * Twenty rounds of idling with 25 ms sleeps give loading off the main thread time to post back
     * before the home list or split rows are read.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Builds the activity the intent names and passes it that intent; an unknown class fails the
     * test as an AssertionError.
     */
    static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Today's 100 lunch, opened from the home's list through its detail dialog's split button. */
    static SplitViewActivity openSplit() throws Exception {
        Record r = new Record();
        r.setAmount("100");
        r.setAmountToMain("100");
        r.setCurrencyCode("USD");
        r.setCategoryName("Food");
        r.setSubcategoryName("Lunch");
        r.setOutPaymentName("Wallet");
        r.setDate(MoneyUtils.todayYyyyMmdd());
        r.setType(20);
        r.setRemark("team lunch");
        DatabaseManager.getInstance().saveRecord(r);
        Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Each screen of the launch flow starts the next, and settling before each step lets it
        // get that far.
        while (!(current instanceof RecordActivity)) {
            settle();
            current = start(shadowOf(current).getNextStartedActivity());
        }
        settle();
        // Only a page whose adapter has finished loading is used, and its first row is the record
        // saved above.
        ListView list = shownList(current);
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        // The detail dialog holds its pages as child fragments, and the split button is pressed on
        // the first one that has a view.
        for (Fragment page : RecordFragment.recordListDialog.getChildFragmentManager().getFragments()) {
            if (page != null && page.getView() != null) {
                page.getView().findViewById(R.id.split).performClick();
                break;
            }
        }
        ShadowActivity.IntentForResult split = shadowOf(current).getNextStartedActivityForResult();
        // The split screen must be started for a result with request code 15, and it is then built
        // from that same intent.
        assertEquals(15, split.requestCode);
        return (SplitViewActivity) start(split.intent);
    }

    static ListView shownList(Activity home) {
        android.view.ViewGroup pages = (android.view.ViewGroup) home.findViewById(R.id.infinitePageView1);
        for (int i = 0; i < pages.getChildCount(); i++) {
            ListView list = (ListView) pages.getChildAt(i).findViewById(R.id.ListView01);
            // Returns null if every page is still loading, and the caller then fails on the null
            // list.
            if (!((RecordListAdapter) list.getAdapter()).getLoading()) return list;
        }
        return null;
    }

    /** Types an amount into a row through its calculator. */
    static void amount(SplitViewActivity split, int row, int... keys) {
        ListView rows = (ListView) split.findViewById(R.id.listview);
        // getView with no recycled view builds a fresh row for the position, so the rows don't
        // have to be laid out first.
        View view = rows.getAdapter().getView(row, null, rows);
        view.findViewById(R.id.amount).performClick();
        Dialog calculator = ShadowDialog.getLatestDialog();
        // Pressing AC first means only the given keys make up the amount, so 5 then 0 gives 50
        // whatever the row held.
        calculator.findViewById(R.id.button_ac).performClick();
        for (int key : keys) calculator.findViewById(key).performClick();
        calculator.findViewById(R.id.button_ok).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int count(String sql, String... args) {
        // Reads the first column of the first row as an int, which fits the counts and the
        // whole-number sums used here.
        android.database.Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void aSplitKeepsTheTotalAndMakesTheParts() throws Exception {
        SplitViewActivity split = openSplit();
        assertEquals("100.00", text(split, R.id.amount_before));
        assertEquals("1", text(split, R.id.record_count));

        shadowOf(split).clickMenuItem(R.id.menu_new);
        shadowOf(split).clickMenuItem(R.id.menu_new);
        // The two new parts join the original, which makes three.
        assertEquals("3", text(split, R.id.record_count));
        amount(split, 0, R.id.button_5, R.id.button_0);
        amount(split, 1, R.id.button_3, R.id.button_0);
        amount(split, 2, R.id.button_2, R.id.button_0);
        // 50 + 30 + 20 = 100, which matches the amount before the split.
        assertEquals("100.00", text(split, R.id.amount_after));

        split.findViewById(R.id.OK).performClick();
        assertTrue(split.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(split).getResultCode());
        assertEquals(3, count("SELECT count(*) FROM record_table"));
        assertEquals(100, count("SELECT sum(mount) FROM record_table"));
        assertEquals(100, count("SELECT sum(amount_to_main) FROM record_table"));
        // The original row, id 1, is kept and carries the first part, 50, while the other two
        // parts are new rows.
        assertEquals(1, count("SELECT count(*) FROM record_table WHERE _id=1 AND mount=50"));
        // Each part keeps the record's category, account, day and remark.
        assertEquals(3, count("SELECT count(*) FROM record_table r, subcategory_table s, payment_table p "
                + "WHERE r.sub_category=s._id AND s.subcategory='Lunch' AND r.out_payment=p._id AND p.payment_name='Wallet' "
                + "AND r.date=? AND r.remark='team lunch'", MoneyUtils.todayYyyyMmdd()));
    }

    @Test
    public void aPartLeftAtZeroIsRefusedAndNothingIsSaved() throws Exception {
        SplitViewActivity split = openSplit();
        shadowOf(split).clickMenuItem(R.id.menu_new);
        amount(split, 0, R.id.button_6, R.id.button_0);
        split.findViewById(R.id.OK).performClick();
        // Row 0 holds 60 and the new row stays at 0, so OK is refused: the screen stays open and
        // the database still holds the single record of 100.
        assertFalse(split.isFinishing());
        assertEquals(1, count("SELECT count(*) FROM record_table"));
        assertEquals(100, count("SELECT sum(mount) FROM record_table"));
    }

    @Test
    public void aRemarkStillBeingTypedWhenOkIsPressedIsSaved() throws Exception {
        SplitViewActivity split = openSplit();
        settle();
        // The remark field is taken from the laid-out list, so the text goes into the view the
        // screen itself reads.
        EditText remark = (EditText) ((ListView) split.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.remark);
        remark.requestFocus();
        shadowOf(split).setCurrentFocus(remark); // Robolectric keeps the activity's focus apart
        remark.setText("team dinner");
        // OK is pressed while the remark field still has focus, and the saved row must carry the
        // typed text.
        split.findViewById(R.id.OK).performClick();
        assertEquals(1, count("SELECT count(*) FROM record_table WHERE remark='team dinner'"));
    }
}
