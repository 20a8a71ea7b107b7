/*
 * Runs the add-record form end to end under Robolectric. The launcher is followed up to the
 * records home, whose add button starts AddNewRecordActivity for a result. Tests click keypad keys
 * and field rows on the form's tab fragments, and save hands the form's result back to the home as
 * Android would. Checks read the SQLite tables directly through rows, and read the home list
 * through its RecordListAdapter. Loads and fetches finish off the main thread, so helpers settle
 * or poll with until before reading anything.
 */
package com.jaldavel.android.addnewrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jaldavel.android.GeneralSelectionActivity;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordActivity;
import com.jaldavel.android.RecordFragment;
import com.jaldavel.android.account.AccountDetailActivity;
import com.jaldavel.android.category.CategorySelectionActivity;
import com.jaldavel.calendar.DateWidgetDayCell;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.StubServer;
import unnamed.ApiRequestParams;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.BaseAddNewRecordFragment;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.Record;
import unnamed.RecordDetailDialog;
import unnamed.RecordListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding, editing and copying a record through the add-record form. */
@RunWith(RobolectricTestRunner.class)
public class AddRecordTest {

    /**
     * Controller of the home that openHome builds, kept so tests can pause, resume and recreate
     * it. It stays null until openHome runs, so helpers that use it need openHome first.
     */
    private ActivityController<RecordActivity> home;
    /**
     * Set only by tests that start a server; tearDown stops it when present.
     */
    private StubServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        // pendingRecordKey is a static field of RecordFragment, so it must be cleared or it would
        // carry into the next test.
        RecordFragment.pendingRecordKey = null;
        AppState.reset();
    }

    /** Lets background loads finish and their results reach the screen. */
    public static void settle() {
        // Ten rounds of idling the main looper, with a 15 ms sleep between them, give background
        // threads about 150 ms to post their results; each idle then runs whatever they posted.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    /** Settles until the condition holds (background work such as a fetch may take longer). */
    public static void until(BooleanSupplier condition) {
        // Waits up to 50 settle rounds, about 7.5 seconds of sleeping. assertTrue then checks the
        // condition a last time, so a timeout fails the test.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) settle();
        assertTrue(condition.getAsBoolean());
    }

    private static Activity start(Intent intent) {
        try {
            // Builds whichever class the intent names, so helpers can follow startActivity calls
            // without knowing the target classes. A name that is not an Activity subclass fails
            // the asSubclass cast.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the program as the launcher does, up to the records home. */
    private RecordActivity openHome() {
        // Each started intent is followed in turn through the screens the launcher chains, until
        // the next one targets RecordActivity.
        Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        while (true) {
            settle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(RecordActivity.class.getName())) break;
            current = start(next);
        }
        // The RecordActivity the chain asked for is not built from its intent. A fresh controller
        // is created instead and kept in home for later pause and resume calls.
        home = Robolectric.buildActivity(RecordActivity.class).setup();
        settle();
        return home.get();
    }

    /** The form the home's add button opens (request 15). */
    private AddNewRecordActivity addFromHome() {
        home.get().findViewById(R.id.addNew).performClick();
        return openForm();
    }

    private AddNewRecordActivity openForm() {
        settle();
        ShadowActivity.IntentForResult add = shadowOf(home.get()).getNextStartedActivityForResult();
        // A request started from a fragment carries extra bits above the low 16 of its code, so
        // only the low 16 bits are compared with 15.
        assertEquals(15, add.requestCode & 0xffff);
        // Pausing the home matches it leaving the front; save resumes it later.
        home.pause();
        AddNewRecordActivity form = (AddNewRecordActivity) start(add.intent);
        settle();
        return form;
    }

    /** Saves the form and hands its result back to the home, which comes to the front again. */
    private void save(AddNewRecordActivity form) {
        ShadowActivity.IntentForResult add = shadowOf(home.get()).peekNextStartedActivityForResult();
        // Save is found in the current fragment's view, so it saves whichever tab is selected.
        form.getCurrentFragment().getView().findViewById(R.id.Save).performClick();
        settle();
        // A successful save finishes the form; a form that is still open fails here.
        assertTrue(form.isFinishing());
        // A new intent naming AddNewRecordActivity serves as the request. receiveResult delivers
        // the form's result code and intent through the home's result handling before the home
        // resumes.
        Intent request = new Intent(home.get(), AddNewRecordActivity.class);
        shadowOf(home.get()).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        home.resume();
        settle();
    }

    private static BaseAddNewRecordFragment selectTab(AddNewRecordActivity form, int index) {
        ((TabLayout) form.findViewById(R.id.activity_add_new_record_tab_layout)).getTabAt(index).select();
        settle();
        return form.getCurrentFragment();
    }

    private static void keys(BaseAddNewRecordFragment f, int... ids) {
        // Clicks each view id in turn on the fragment's view, such as keypad keys.
        for (int id : ids) f.getView().findViewById(id).performClick();
    }

    private static void row(BaseAddNewRecordFragment f, int position) {
        ((ListView) f.getView().findViewById(R.id.ListView)).performItemClick(null, position, position);
    }

    /** Runs the screen the form started for a result, lets choose act on it, and hands its result back. */
    private static <T extends Activity> void pick(Activity form, Class<T> screen, Consumer<T> choose) {
        // The started request must target the given screen class. The picker is built from that
        // same intent, so its extras arrive. Its result code and intent are then handed back to
        // the form as the result of that request.
        settle();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        T picker = screen.cast(start(request.intent));
        choose.accept(picker);
        settle();
        shadowOf(form).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    private static void clickRow(Activity screen, int listId, int position) {
        ((ListView) screen.findViewById(listId)).performItemClick(null, position, position);
    }

    /** Taps the cell of the given date in a DateTimePickerDialog's month grid. */
    private static void tapDay(Dialog dialog, Calendar day) {
        // Every DateWidgetDayCell in the dialog's view tree is collected and compared with day.
        // Calendar.equals also compares the time, so callers pass a calendar cleared to midnight.
        List<DateWidgetDayCell> cells = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), cells);
        for (DateWidgetDayCell cell : cells) {
            if (cell.getDate().equals(day)) {
                // A tap is sent as a down event followed by an up event at (1,1).
                cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                return;
            }
        }
        throw new AssertionError("no cell for " + day.getTime());
    }

    private static void collect(View v, List<DateWidgetDayCell> into) {
        // A depth-first walk that adds matching views in layout order.
        if (v instanceof DateWidgetDayCell) into.add((DateWidgetDayCell) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /** Clicks the row of the picker's list that reads text. */
    private static void clickRowReading(Activity picker, String text) {
        ListView list = (ListView) picker.findViewById(R.id.listView1);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built through the adapter to read its tv1 text, since rows off screen
            // may have no child view. The built row is then passed to performItemClick.
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.tv1)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types text into the newest AppUtils input dialog and presses OK. */
    private static void answer(String text) {
        settle();
        android.support.v7.app.AlertDialog input = null;
        // The last showing support AlertDialog in the shown list is the newest input dialog, so
        // later matches replace earlier ones.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof android.support.v7.app.AlertDialog) input = (android.support.v7.app.AlertDialog) d;
        }
        List<AutoCompleteTextView> fields = new ArrayList<>();
        collectText(input.getWindow().getDecorView(), fields);
        // The first AutoCompleteTextView found depth-first in that dialog receives the text.
        fields.get(0).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void collectText(View v, List<AutoCompleteTextView> into) {
        if (v instanceof AutoCompleteTextView) into.add((AutoCompleteTextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /** The newest dialog on screen that holds the view. */
    private static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog back to the oldest, so when dialogs that hold the
        // same id are stacked, the top one is used.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        throw new AssertionError("no dialog with " + id);
    }

    /** The records of the period the home shows. */
    private Record[] homeList() {
        until(() -> shownListView() != null);
        // Waits until some pager page has finished loading, then returns the records its adapter
        // holds.
        return ((RecordListAdapter) shownListView().getAdapter()).getRecords();
    }

    /** The home's list of the period shown, once loaded (the pager's other pages hold placeholders). */
    private ListView shownListView() {
        // The infinite pager keeps several pages. The first one whose adapter has finished loading
        // is taken as the page on screen; null means none has loaded yet.
        ViewGroup pages = (ViewGroup) home.get().findViewById(R.id.infinitePageView1);
        for (int i = 0; i < pages.getChildCount(); i++) {
            ListView list = (ListView) pages.getChildAt(i).findViewById(R.id.ListView01);
            if (!((RecordListAdapter) list.getAdapter()).getLoading()) return list;
        }
        return null;
    }

    /**
     * Runs raw SQL on the app database and joins each row's columns with "|". A row (15, Food)
     * becomes "15|Food", so the list prints as [15|Food, 15|Food].
     */
    private static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
            out.add(row.toString());
        }
        c.close();
        return out;
    }

    private static String balance(String account) {
        // The account's total is passed through toPlainDecimal before comparison; get(0) fails
        // when no account has that name.
        return MoneyUtils.toPlainDecimal(rows("SELECT total FROM payment_table WHERE payment_name=?", account).get(0));
    }

    private static String day(int offset) {
        // Today shifted by offset days, formatted with formatYyyyMmdd to match record dates.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return MoneyUtils.formatYyyyMmdd(c);
    }

    @Test
    public void anExpenseTypedThroughTheFormIsSavedAndShowsOnTheHomeList() {
        // With lowAlertKey on and a total budget of 20, the 15 spent below must make the home show
        // its budget alert.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("lowAlertKey", true).putString("totalExpenseBudget", "20").commit();
        openHome();
        AddNewRecordActivity form = addFromHome();
        BaseAddNewRecordFragment expense = form.getCurrentFragment();
        // Keys 1, 2, +, 3, OK type 12 + 3, which the form evaluates to 15.
        keys(expense, R.id.button_1, R.id.button_2, R.id.button_add, R.id.button_3, R.id.button_ok);
        assertEquals("15", ((TextView) expense.getView().findViewById(R.id.sum)).getText().toString());

        row(expense, 0);
        // Row 1 of the subcategory list is chosen here; the query below shows the pick as Food and
        // Breakfast.
        pick(form, CategorySelectionActivity.class, picker -> clickRow(picker, R.id.category_selection_subcategory_lv, 1));
        row(expense, 1);
        // Row 1 of the general selection list becomes the out account, shown below as Account
        // credit card.
        pick(form, GeneralSelectionActivity.class, picker -> clickRow(picker, R.id.listView1, 1));

        // A long click on the date opens the month-grid picker.
        expense.getView().findViewById(R.id.date_text_view).performLongClick();
        settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar chosen = Calendar.getInstance();
        // The first day of the current month, with its time fields cleared, so it can equal a
        // cell's date.
        chosen.clear();
        chosen.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), 1);
        tapDay(picker, chosen);
        picker.findViewById(R.id.OK).performClick();
        save(form);

        List<String> saved = rows("SELECT r.mount, c.category, s.subcategory, p.payment_name, r.date FROM record_table r "
                + "JOIN category_table c ON c._id=r.category JOIN subcategory_table s ON s._id=r.sub_category "
                + "JOIN payment_table p ON p._id=r.out_payment");
        assertEquals("[15|Food|Breakfast|Account credit card|" + MoneyUtils.formatYyyyMmdd(chosen) + "]", saved.toString());
        // The saved record must be the only one listed for the period the home shows.
        Record[] shown = homeList();
        assertEquals(1, shown.length);
        assertEquals("Food - Breakfast", shown[0].getCategoryPath());
        assertEquals("15", shown[0].getAmount());
        // 15 of a total budget of 20 spent: the home's result handler shows the budget alert.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(home.get().getString(R.string.mainView_reminder_title), shadowOf(alert).getTitle().toString());
    }

    @Test
    public void anIncomeGoesIntoItsAccount() {
        openHome();
        AddNewRecordActivity form = addFromHome();
        BaseAddNewRecordFragment income = selectTab(form, 1);
        // The first account by order_no then _id is the one that receives the income, as the
        // assertion below shows.
        String account = rows("SELECT payment_name FROM payment_table ORDER BY order_no, _id").get(0);
        String before = balance(account);
        // Keys 5, 0, 0 give 500.
        keys(income, R.id.button_5, R.id.button_0, R.id.button_0, R.id.button_ok);
        save(form);

        // An income fills only in_payment, leaving out_payment null, and its category's type must
        // read 10.
        assertEquals("[500|10|" + account + "]", rows("SELECT r.mount, c.type, p.payment_name FROM record_table r "
                + "JOIN category_table c ON c._id=r.category JOIN payment_table p ON p._id=r.in_payment WHERE r.out_payment IS NULL").toString());
        // The total must rise by exactly 500; compareDecimal returning 0 means the two decimal
        // strings are equal.
        assertEquals(0, MoneyUtils.compareDecimal(MoneyUtils.addDecimal(before, "500"), balance(account)));
    }

    @Test
    public void aTransferMovesBothAccountsBalances() {
        openHome();
        AddNewRecordActivity form = addFromHome();
        BaseAddNewRecordFragment transfer = selectTab(form, 2);
        List<String> accounts = rows("SELECT payment_name FROM payment_table ORDER BY order_no, _id");
        // A transfer uses the first two accounts by order: 200 leaves the first and arrives in the
        // second.
        String from = balance(accounts.get(0)), to = balance(accounts.get(1));
        keys(transfer, R.id.button_2, R.id.button_0, R.id.button_0, R.id.button_ok);
        save(form);

        // A single record holds both sides, with out_payment and in_payment set.
        assertEquals("[200|" + accounts.get(0) + "|" + accounts.get(1) + "]", rows("SELECT r.mount, o.payment_name, i.payment_name FROM record_table r "
                + "JOIN payment_table o ON o._id=r.out_payment JOIN payment_table i ON i._id=r.in_payment").toString());
        assertEquals(0, MoneyUtils.compareDecimal(MoneyUtils.addDecimal(from, "-200"), balance(accounts.get(0))));
        assertEquals(0, MoneyUtils.compareDecimal(MoneyUtils.addDecimal(to, "200"), balance(accounts.get(1))));
    }

    /** Adds an expense of 15 through the form, then opens its detail dialog on the home and presses button there. */
    private AddNewRecordActivity reopenFromDetail(int button) {
        AddNewRecordActivity form = addFromHome();
        keys(form.getCurrentFragment(), R.id.button_1, R.id.button_5, R.id.button_ok);
        save(form);
        assertEquals(1, homeList().length);
        ListView list = shownListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        for (Fragment page : RecordFragment.recordListDialog.getChildFragmentManager().getFragments()) {
            if (page != null && page.getView() != null) {
                page.getView().findViewById(button).performClick();
                return openForm();
            }
        }
        throw new AssertionError("no detail page");
    }

    @Test
    public void editingChangesTheStoredRow() {
        openHome();
        AddNewRecordActivity form = reopenFromDetail(R.id.modify_record);
        BaseAddNewRecordFragment expense = form.getCurrentFragment();
        assertEquals("15", ((TextView) expense.getView().findViewById(R.id.sum)).getText().toString());
        // Tapping sum then AC clears the 15, and 4, 0 give 40.
        keys(expense, R.id.sum, R.id.button_ac, R.id.button_4, R.id.button_0, R.id.button_ok);
        save(form);

        // Editing must update the existing row, not add one, so exactly one row remains and its
        // mount is 40.
        List<String> stored = rows("SELECT _id, mount FROM record_table");
        assertEquals(1, stored.size());
        assertEquals("40", stored.get(0).split("\\|")[1]);
        assertEquals("40", homeList()[0].getAmount());
    }

    @Test
    public void copyingMakesASecondRow() {
        openHome();
        // The copy form comes filled in with 15 and Food, and it is saved unchanged.
        AddNewRecordActivity form = reopenFromDetail(R.id.copy);
        save(form);

        assertEquals("[15|Food, 15|Food]", rows("SELECT r.mount, c.category FROM record_table r JOIN category_table c ON c._id=r.category").toString());
        assertEquals(2, homeList().length);
        // The copy gets a hash_key of its own, so there are two distinct keys.
        assertEquals(2, rows("SELECT DISTINCT hash_key FROM record_table").size());
    }

    @Test
    public void aRepeatingRecordIsRealisedOnItsNextDate() {
        openHome();
        AddNewRecordActivity form = addFromHome();
        BaseAddNewRecordFragment expense = form.getCurrentFragment();
        keys(expense, R.id.button_9, R.id.button_ok);
        row(expense, 0);
        pick(form, CategorySelectionActivity.class, picker -> {
            // Category row 2 and subcategory row 2 are Clothing and Accessories, as the final
            // assertion shows. The picker's latest dialog is then dismissed before its result is
            // read.
            clickRow(picker, R.id.category_selection_category_lv, 2);
            clickRow(picker, R.id.category_selection_subcategory_lv, 2);
            ShadowDialog.getLatestDialog().dismiss();
        });
        // Row 4 opens the period dialog, where period_set and day are checked before confirming.
        row(expense, 4);
        settle();
        AlertDialog period = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) period.findViewById(R.id.period_set_radio)).setChecked(true);
        ((RadioButton) period.findViewById(R.id.day)).setChecked(true);
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // previous_month moves the record's date to yesterday, as day(-1) in the assertion below
        // shows.
        expense.getView().findViewById(R.id.previous_month).performClick();
        save(form);

        // Saved yesterday, repeating daily: the home's refresh realises today's occurrence.
        until(() -> rows("SELECT _id FROM record_table").size() > 1);
        // It keeps the record's category, subcategory and period, and moves the period's update date,
        // so the next refresh adds it no more.
        home.pause();
        home.resume();
        settle();
        assertEquals("[9|" + day(-1) + "|Clothing|Accessories|1, 9|" + day(0) + "|Clothing|Accessories|1]", rows("SELECT r.mount, r.date, c.category, "
                + "s.subcategory, r.period FROM record_table r JOIN category_table c ON c._id=r.category JOIN subcategory_table s ON s._id=r.sub_category ORDER BY r.date").toString());
        // The period's update_date now holds today, so a later refresh finds nothing more due.
        assertEquals("[" + day(0) + "]", rows("SELECT update_date FROM period_table").toString());
    }

    @Test
    public void anEmptiedAmountFallsBackToZeroAndMovesNoBalance() {
        openHome();
        AddNewRecordActivity form = addFromHome();
        BaseAddNewRecordFragment expense = form.getCurrentFragment();
        String account = rows("SELECT payment_name FROM payment_table ORDER BY order_no, _id").get(0);
        String before = balance(account);
        // The first delete removes the 7, and the second acts on an empty amount; the sum then
        // reads 0.
        keys(expense, R.id.button_7, R.id.button_del, R.id.button_del);
        assertEquals("0", ((TextView) expense.getView().findViewById(R.id.sum)).getText().toString());
        keys(expense, R.id.button_ok);
        save(form);

        assertEquals("[0]", rows("SELECT mount FROM record_table").toString());
        // A zero expense must leave the first account's total unchanged.
        assertEquals(0, MoneyUtils.compareDecimal(before, balance(account)));
    }

    /**
     * The scan is offered for Taiwan (zh-rTW gives TWD as main currency). QrcodeActivity loads the
     * native iconv when its class loads; Robolectric turns System.loadLibrary into a no-op in the
     * classes it instruments, and the ZBar decoder is the stand-in in stubs/.
     */
    @Test
    @Config(qualifiers = "zh-rTW", instrumentedPackages = "com.jaldavel.android.addnewrecord.QrcodeActivity")
    public void aScannedEInvoiceQrTextFillsTheForm() {
        openHome();
        AddNewRecordActivity form = addFromHome();
        // With the zh-rTW qualifier the scan menu item must be visible.
        assertTrue(shadowOf(form).getOptionsMenu().findItem(R.id.action_scan_qrcode).isVisible());
        shadowOf(form).clickMenuItem(R.id.action_scan_qrcode);
        // The invoice's two codes: number, ROC date 115/12/14, random code, hex amounts (total 0x3E8),
        // ids and signature, then the first item; the second code carries the other item.
        String left = "AB12345678" + "1151214" + "1234" + "000003E8" + "000003E8" + "00000000" + "12345678"
                + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:2:2:1:Tea:2:50";
        String right = "**Cake:1:900";
        pick(form, QrcodeActivity.class, scanner -> {
            // Every callback of the fake surface holder is told of a 480 by 640 surface, as a real
            // preview surface would report.
            SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.cameraSurfaceView);
            SurfaceHolder holder = preview.getHolder();
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceChanged(holder, 0, 480, 640);
            }
            // The scanner's private camera field holds the Camera it opened. Its shadow feeds the
            // two texts as preview frames, left code first.
            Camera camera = ReflectionHelpers.getField(scanner, "camera");
            shadowOf(camera).invokePreviewCallback(left.getBytes(StandardCharsets.UTF_8));
            shadowOf(camera).invokePreviewCallback(right.getBytes(StandardCharsets.UTF_8));
        });
        BaseAddNewRecordFragment expense = form.getCurrentFragment();
        // After both codes, the amount reads the invoice total of 1000.
        assertEquals("1000", ((TextView) expense.getView().findViewById(R.id.sum)).getText().toString());
        save(form);

        // The stored row keeps the TWD currency, the invoice's date and number, and a remark that
        // lists both items with price and count.
        assertEquals("[1000|TWD|20261214|AB12345678|發票號碼:AB12345678\nTea[NT$ 50] x 2\nCake[NT$ 900] x 1]",
                rows("SELECT mount, currency_code, date, receipt_num, remark FROM record_table").toString());
    }

    @Test
    public void anotherCurrencyTakesItsRateFromTheRatePage() throws Exception {
        // The rate fetch below reads from this server, and tearDown stops it.
        server = AppState.startServer();
        openHome();
        AddNewRecordActivity form = addFromHome();
        BaseAddNewRecordFragment expense = form.getCurrentFragment();
        // 320 is typed in the account's currency before another currency is chosen.
        keys(expense, R.id.button_3, R.id.button_2, R.id.button_0, R.id.button_ok);
        expense.getView().findViewById(R.id.currencyBtn).performClick();
        settle();
        Dialog currencies = dialogWith(R.id.currencylist);
        ListView list = (ListView) currencies.findViewById(R.id.currencylist);
        list.performItemClick(null, list.getCount() - 1, 0); // "add"
        settle();
        ListView all = (ListView) dialogWith(R.id.currencylist).findViewById(R.id.currencylist);
        ApiRequestParams[] known = DatabaseManager.getInstance().getAllCurrencies();
        int twd = 0;
        while (!known[twd].getEndpoint().equals("TWD")) twd++;
        all.performItemClick(null, twd, twd);
        settle();
        AlertDialog add = (AlertDialog) dialogWith(R.id.syn_currency);
        add.findViewById(R.id.currency_rate_edit).performClick(); // the rate typed on the calculator
        settle();
        Dialog calculator = dialogWith(R.id.keyboard);
        // AC, 3, 0, OK type 30 on the calculator dialog.
        for (int key : new int[]{R.id.button_ac, R.id.button_3, R.id.button_0, R.id.button_ok}) calculator.findViewById(key).performClick();
        assertEquals("30", ((TextView) add.findViewById(R.id.currency_rate_edit)).getText().toString());
        add.findViewById(R.id.syn_currency).performClick(); // or fetched from the rate page
        TextView rate = (TextView) add.findViewById(R.id.currency_rate_edit);
        // The fetch finishes off the main thread, so polling waits until the field no longer reads
        // 30.
        until(() -> !rate.getText().toString().equals("30"));
        assertEquals("0.03125", rate.getText().toString());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        list = (ListView) currencies.findViewById(R.id.currencylist);
        list.performItemClick(null, 2, 2); // the row under "same as account" and the main currency
        settle();
        save(form);

        // 320 × 0.03125 = 10, the amount stored as amount_to_main.
        assertEquals("[320|TWD|10]", rows("SELECT mount, currency_code, amount_to_main FROM record_table").toString());
    }

    @Test
    public void aPhotoFromTheCameraIsKeptWithTheRecord() throws Exception {
        // The app fixes its storage paths once, when MoneyUtils loads, while Robolectric gives each
        // test a storage root of its own: the storage root (and the FileProvider's cached view of
        // it) is pointed back at the app's.
        ShadowEnvironment.setExternalStorageDirectory(new File(MoneyUtils.appDir).getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        openHome();
        AddNewRecordActivity form = addFromHome();
        BaseAddNewRecordFragment expense = form.getCurrentFragment();
        keys(expense, R.id.button_8, R.id.button_ok);
        expense.getView().findViewById(R.id.camera).performClick();
        settle();
        AlertDialog source = (AlertDialog) dialogWith(R.id.photoSelect);
        ((RadioButton) source.findViewById(R.id.camera)).setChecked(true);
        source.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The camera app: it writes its picture where it is asked to and answers OK.
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // A FileProvider is registered under the package name plus ".files" with URI grants, so
        // the output URI the form put in the capture intent can be opened for writing.
        ProviderInfo files = new ProviderInfo();
        files.authority = form.getPackageName() + ".files";
        files.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(files);
        // The app directory is created before the picture is written into it.
        new File(MoneyUtils.appDir).mkdirs();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // (The descriptor is closed through the stream: closing it through Android's IoBridge needs
        // reflection into java.io that this JVM does not open.)
        try (OutputStream out = new FileOutputStream(form.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor())) {
            // A 64 by 48 bitmap, compressed as JPEG at quality 90, serves as the photo.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An OK result with an empty intent, which is what a camera returns after writing to
        // EXTRA_OUTPUT.
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        settle();
        save(form);

        Record saved = homeList()[0];
        // The photo is kept in AppUtils.photosDir as the receipt ref plus ".jpg", and image_table
        // links its file_name through the record's hash_key.
        assertTrue(new File(AppUtils.photosDir, saved.getReceiptRef() + ".jpg").exists());
        assertEquals("[" + saved.getReceiptRef() + "]", rows("SELECT i.file_name FROM image_table i JOIN record_table r ON r.hash_key=i.record_hash_key").toString());
    }

    @Test
    public void theProjectPayeeAndRemarkChosenInTheFormAreStored() {
        openHome();
        AddNewRecordActivity form = addFromHome();
        BaseAddNewRecordFragment expense = form.getCurrentFragment();
        keys(expense, R.id.button_6, R.id.button_ok);
        // Row 2 opens the project list. addNew asks for a name, answer types Trip, and the new row
        // is found by its text because its position is not known.
        row(expense, 2);
        pick(form, GeneralSelectionActivity.class, picker -> {
            picker.findViewById(R.id.addNew).performClick();
            answer("Trip");
            clickRowReading(picker, "Trip");
        });
        // Row 3 opens the payee list, where Bakery is added and chosen the same way.
        row(expense, 3);
        pick(form, GeneralSelectionActivity.class, picker -> {
            picker.findViewById(R.id.addNew).performClick();
            answer("Bakery");
            clickRowReading(picker, "Bakery");
        });
        // Row 5 asks for the remark in an input dialog directly, with no picker screen.
        row(expense, 5);
        answer("birthday cake");
        save(form);

        assertEquals("[6|Trip|Bakery|birthday cake]", rows("SELECT r.mount, j.project_name, p.payee_name, r.remark FROM record_table r "
                + "JOIN project_table j ON j._id=r.project JOIN payee_table p ON p._id=r.payee").toString());
    }

    @Test
    public void anAccountsDetailOpensTheFormOnThatAccount() {
        openHome();
        // The second account by order_no then _id, split into its id and its name.
        String[] second = rows("SELECT _id, payment_name FROM payment_table ORDER BY order_no, _id").get(1).split("\\|");
        Activity detail = start(new Intent(home.get(), AccountDetailActivity.class)
                .putExtra("ACCOUNT_ID_KEY", Integer.parseInt(second[0])));
        ((AccountDetailActivity) detail).onClickAddNewRecord(null);
        ShadowActivity.IntentForResult add = shadowOf(detail).getNextStartedActivityForResult();
        // Started from the activity itself, the request code is exactly 15, so no masking is
        // needed.
        assertEquals(15, add.requestCode);
        AddNewRecordActivity form = (AddNewRecordActivity) start(add.intent);
        settle();
        // Save is clicked as one more id on the fragment. With no home controller to resume, the
        // save helper is not used.
        keys(form.getCurrentFragment(), R.id.button_5, R.id.button_ok, R.id.Save);
        settle();

        // The expense must go out of the account whose detail opened the form.
        assertEquals("[5|" + second[1] + "]", rows("SELECT r.mount, p.payment_name FROM record_table r JOIN payment_table p ON p._id=r.out_payment").toString());
    }

    @Test
    public void theDetailStillOpensTheFormAfterTheScreenTurns() {
        openHome();
        AddNewRecordActivity form = addFromHome();
        keys(form.getCurrentFragment(), R.id.button_1, R.id.button_5, R.id.button_ok);
        save(form);
        ListView list = shownListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        // recreate destroys the home and builds a new one as a configuration change would, so the
        // detail dialog must come back through the fragment manager.
        home.recreate();
        settle();
        // After recreation, the dialog is looked up among the new home's fragments instead of
        // through RecordFragment.recordListDialog.
        for (Fragment dialog : home.get().getSupportFragmentManager().getFragments()) {
            if (!(dialog instanceof RecordDetailDialog)) continue;
            for (Fragment page : dialog.getChildFragmentManager().getFragments()) {
                if (page != null && page.getView() != null) {
                    page.getView().findViewById(R.id.modify_record).performClick();
                    // The restored page must still start the form for request 15, filled in with
                    // the record's amount of 15.
                    BaseAddNewRecordFragment expense = openForm().getCurrentFragment();
                    assertEquals("15", ((TextView) expense.getView().findViewById(R.id.sum)).getText().toString());
                    return;
                }
            }
        }
        throw new AssertionError("no detail page after the turn");
    }
}
