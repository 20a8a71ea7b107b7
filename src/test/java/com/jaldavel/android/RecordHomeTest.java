/*
 * Drives the records home under Robolectric. openHome follows the activity chain of a fresh
 * install, and records are saved straight through the DatabaseManager singleton before the home
 * opens. The tests then read the screen back through the pager's list, the summary gallery and the
 * detail dialog's pages. Loads and started activities only show after the main looper runs, so
 * settle or started follows each action. The recovery-mail test also starts a StubServer, which
 * tearDown stops.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.Scanner;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.HomeIndexPrefs;
import unnamed.MoneyUtils;
import unnamed.Record;
import unnamed.RecordListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The records home, the record detail dialog, the home switch and the recovery mail. */
@RunWith(RobolectricTestRunner.class)
public class RecordHomeTest {

    /**
     * Only the recovery-mail test sets this, so tearDown checks for null.
     */
    private StubServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        AppState.reset();
    }

    /** Lets the home's background loads finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        // Runs a fixed 20 rounds of idling the main looper and sleeping 25 ms, about half a
        // second, so work on other threads can post back and its posts get run; a load slower than
        // that leaves the screen stale for the next assertion.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Idles first so that starts posted to the main looper are recorded before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call takes an intent off the queue, so intents for other
        // screens passed over here are gone for later calls; null means no start of the wanted
        // screen was recorded.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    /**
     * Saves a cash record in USD whose main-currency amount equals its amount; type 10 gets the
     * in-payment name, any other type the out-payment name.
     */
    private static Record record(int type, String amount, String category, String subcategory, String date) {
        Record r = new Record();
        r.setAmount(amount);
        r.setAmountToMain(amount);
        r.setCurrencyCode("USD");
        r.setCategoryName(category);
        r.setSubcategoryName(subcategory);
        if (type == 10) r.setInPaymentName("Cash"); else r.setOutPaymentName("Cash");
        r.setDate(date);
        r.setType(type);
        DatabaseManager.getInstance().saveRecord(r);
        return r;
    }

    /** The program's path on a fresh install: launcher, Main (no lock), the records home. */
    static RecordActivity openHome() throws Exception {
        // Each screen is built from the intent its predecessor started, so if Main starts no
        // RecordActivity, started gives null for the last step. ReminderTest reuses this to open
        // settings from a real home.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Main main = Robolectric.buildActivity(Main.class, started(launch, Main.class)).setup().get();
        RecordActivity home = Robolectric.buildActivity(RecordActivity.class, started(main, RecordActivity.class)).setup().get();
        settle();
        return home;
    }

    /** The list of the period shown (the other pages of the pager hold loading placeholders). */
    private static ListView shownList(Activity home) {
        // Pages not yet showing their period have an adapter still loading; the first finished one
        // is taken, and if all still load, the null makes shownRecords throw a
        // NullPointerException.
        ViewGroup pages = (ViewGroup) home.findViewById(R.id.infinitePageView1);
        for (int i = 0; i < pages.getChildCount(); i++) {
            ListView list = (ListView) pages.getChildAt(i).findViewById(R.id.ListView01);
            if (!((RecordListAdapter) list.getAdapter()).getLoading()) return list;
        }
        return null;
    }

    private static int shownRecords(Activity home) {
        // Counts the records the adapter holds, not its rows, which also include the add-new row.
        return ((RecordListAdapter) shownList(home).getAdapter()).getRecords().length;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static View summaryPage(Activity home, int index) {
        return (View) ((Gallery) home.findViewById(R.id.myGallery)).getAdapter().getItem(index);
    }

    private static int count(String sql, String... args) {
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        android.database.Cursor c = db.rawQuery(sql, args);
        // A count(*) query always yields exactly one row, so column 0 of the first row is read
        // without an empty check; any other query passed here must return a row too.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void freshInstallHomeShowsTheEmptyPeriod() throws Exception {
        RecordActivity home = openHome();
        assertEquals(0, shownRecords(home));
        assertEquals(1, shownList(home).getAdapter().getCount()); // the "add new" row
        String title = text(home.getWindow().getDecorView(), R.id.date_text_view);
        // The title starts with today's formatted date and, with nothing recorded, ends in a zero
        // total.
        assertTrue(title, title.startsWith(MoneyUtils.formatDateString(MoneyUtils.todayYyyyMmdd())));
        assertTrue(title, title.endsWith(" 0.00"));
        assertTrue(text(summaryPage(home, 0), R.id.summary_page_item1_content).endsWith(" 0.00"));
        assertEquals(home.getString(R.string.mainView_listView_no_record), text(summaryPage(home, 0), R.id.summary_page_item3_content));
    }

    @Test
    public void savedRecordsAreListedWithThePeriodsTotalsAndThePeriodsMove() throws Exception {
        String today = MoneyUtils.todayYyyyMmdd();
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        // Today gets 120 and 30 of type 20 and 500 of type 10; the 45 of type 20 lies a month back
        // and must stay out of today's period.
        record(20, "120", "Food", "Lunch", today);
        record(20, "30", "Food", "Snack", today);
        record(10, "500", "Salary", "Bonus", today);
        record(20, "45", "Food", "Dinner", MoneyUtils.formatYyyyMmdd(monthAgo));
        RecordActivity home = openHome();

        assertEquals(3, shownRecords(home));
        // The period total is 500 − (120 + 30) = 350, which the second summary page splits into
        // 500, 150 and 350.
        assertTrue(text(home.getWindow().getDecorView(), R.id.date_text_view).endsWith(" 350.00"));
        View cashFlow = summaryPage(home, 1);
        assertTrue(text(cashFlow, R.id.summary_page_item1_content).endsWith(" 500.00"));
        assertTrue(text(cashFlow, R.id.summary_page_item2_content).endsWith(" 150.00"));
        assertTrue(text(cashFlow, R.id.summary_page_item3_content).endsWith(" 350.00"));
        // The first summary page's third line names the Lunch record as category - subcategory.
        assertTrue(text(summaryPage(home, 0), R.id.summary_page_item3_content).startsWith("Food - Lunch"));

        home.getSupportActionBar().setSelectedNavigationItem(2); // month
        settle();
        assertEquals(3, shownRecords(home));
        home.findViewById(R.id.previous_month).performClick();
        settle();
        // One month back, only the 45 record is listed, and the total is 0 − 45 = −45.
        assertEquals(1, shownRecords(home));
        assertTrue(text(home.getWindow().getDecorView(), R.id.date_text_view).endsWith(" -45.00"));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(home).getInt("LAST_DIMENSION_KEY", -1));
    }

    @Test
    public void homeReopensOnThePeriodAndSummaryPageLeft() throws Exception {
        RecordActivity home = openHome();
        home.getSupportActionBar().setSelectedNavigationItem(3); // year
        home.findViewById(R.id.hideOverview).performClick(); // shows the summary pages
        ((Gallery) home.findViewById(R.id.myGallery)).setSelection(2);
        settle();
        // A second home built with no intent must restore the year view and the gallery page from
        // what the first home saved.
        RecordActivity again = Robolectric.buildActivity(RecordActivity.class).setup().get();
        settle();
        assertEquals(3, again.getSupportActionBar().getSelectedNavigationIndex());
        // In the year view, the title starts with the first four characters of today's yyyymmdd
        // string followed by a newline.
        assertTrue(text(again.getWindow().getDecorView(), R.id.date_text_view).startsWith(MoneyUtils.todayYyyyMmdd().substring(0, 4) + "\n"));
        assertEquals(2, ((Gallery) again.findViewById(R.id.myGallery)).getSelectedItemPosition());
    }

    /** The detail page of the record at list position 0 (the pager also holds its neighbours). */
    private static View detailOfFirst(int records) {
        // The dialog's pager keeps fragments for the neighbours of the shown record, so the page
        // is picked by its title ending in position 1 of the record count; entries in getFragments
        // may be null.
        for (Fragment page : RecordFragment.recordListDialog.getChildFragmentManager().getFragments()) {
            if (page != null && page.getView() != null && text(page.getView(), R.id.title_text).endsWith(" 1/" + records)) return page.getView();
        }
        return null;
    }

    @Test
    public void detailDialogDeletesARecordFromListAndDatabaseAndCopiesOne() throws Exception {
        String today = MoneyUtils.todayYyyyMmdd();
        record(20, "120", "Food", "Lunch", today);
        record(20, "30", "Food", "Snack", today);
        RecordActivity home = openHome();
        ListView list = shownList(home);
        Record first = ((RecordListAdapter) list.getAdapter()).getRecords()[0];

        // Tapping row 0 opens the dialog on the first record; detailOfFirst(2) finds its page
        // because the list holds two records.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        View detail = detailOfFirst(2);
        assertEquals(first.getCategoryPath(), text(detail, R.id.detail_category));
        detail.findViewById(R.id.delet_record).performClick();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(confirm.isShowing());
        assertSame(confirm, ShadowDialog.getLatestDialog()); // a plain record asks no periodic question
        assertEquals(1, shownRecords(home));
        Record kept = ((RecordListAdapter) shownList(home).getAdapter()).getRecords()[0];
        assertNotEquals(first.getId(), kept.getId());
        // The database agrees with the list: no row is left with the deleted id, and exactly one
        // row remains.
        assertEquals(0, count("SELECT count(*) FROM record_table WHERE _id=?", String.valueOf(first.getId())));
        assertEquals(1, count("SELECT count(*) FROM record_table"));

        shownList(home).performItemClick(shownList(home).getChildAt(0), 0, 0);
        settle();
        detailOfFirst(1).findViewById(R.id.copy).performClick();
        assertNotNull(started(home, AddNewRecordActivity.class));
        assertTrue(RecordFragment.pendingSync); // the add form opens it as a copy
        // Copy passes the kept record's id, as a string, to the add form through static fields of
        // RecordFragment.
        assertEquals(String.valueOf(kept.getId()), RecordFragment.pendingRecordKey);
    }

    /** Draws the screen for a second of frames, so the drawer's slide runs to its end. */
    private static void drawFrames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already have been
        // laid out by setup.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Fifty frames of 20 ms advance the looper clock by one second, and each draw lets the
        // drawer's animation take its next step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(canvas);
        }
    }

    @Test
    public void drawerOpensItsScreensAndTheMenuSwitchesTheHomeToAccountsAndBack() throws Exception {
        RecordActivity home = openHome();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        ListView entries = (ListView) home.findViewById(R.id.list_slidermenu);
        shadowOf(home).clickMenuItem(android.R.id.home);
        drawFrames(home);
        assertTrue(drawer.isDrawerOpen(entries));
        // The budget entry is found by its title, not a fixed position; the loop has no bound and
        // stops only at an entry with that title.
        int budget = 0;
        while (!home.getString(R.string.budget).equals(((unnamed.DrawerItem) entries.getAdapter().getItem(budget)).getTitle())) budget++;
        entries.performItemClick(entries.getChildAt(budget), budget, entries.getAdapter().getItemId(budget));
        assertNotNull(started(home, BudgetManagementActivity.class));
        drawFrames(home);
        // Choosing an entry both starts its screen and closes the drawer, which again needs frames
        // drawn before the slide finishes.
        assertFalse(drawer.isDrawerOpen(entries));

        shadowOf(home).clickMenuItem(R.id.menu_set_account_view_as_home);
        // Setting accounts as home stores index 1, finishes this home and starts the accounts
        // screen.
        assertEquals(1, HomeIndexPrefs.getHomeIndex(home));
        assertTrue(home.isFinishing());
        assertNotNull(started(home, AccountManagement.class));
        // A new Main must now start AccountManagement rather than the records home, because the
        // stored home index is 1.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AccountManagement accounts = Robolectric.buildActivity(AccountManagement.class, started(main, AccountManagement.class)).setup().get();
        shadowOf(accounts).clickMenuItem(R.id.menu_set_record_view_as_home);
        assertEquals(0, HomeIndexPrefs.getHomeIndex(accounts));
        assertNotNull(started(accounts, RecordActivity.class));
    }

    private static String get(String url) throws Exception {
        // The \A delimiter matches only at the start of input, so the whole body is one token; an
        // empty body has no token and yields an empty string.
        try (InputStream in = new URL(url).openStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return all.hasNext() ? all.next() : "";
        }
    }

    /** Taps the lock dialog's "Send Email" button and lets the request finish. */
    private static void sendEmail() throws InterruptedException {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
    }

    @Test
    public void lockDialogSendsTheRecoveryMailRequestToTheStandIn() throws Exception {
        server = StubServer.start(0);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Points the app at the server, turns the password lock on and stores the password that
        // the request will carry.
        prefs.edit().putString("SERVER_URL_KEY", server.url()).putBoolean("lockWithPassword", true)
                .putString("passwordEditTextPref", "1234").commit();
        // With the lock on, building Main shows the lock dialog whose neutral button sendEmail
        // taps.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        sendEmail();
        assertEquals("No email", ShadowToast.getTextOfLatestToast()); // no recovery address: nothing is sent
        assertEquals("[]", get(server.url() + "/recoveryemail"));

        prefs.edit().putString("passwordRecoveryEmail", "me@example.org").commit();
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // A null active network makes the app see no connection; the saved NetworkInfo is put back
        // afterwards for the successful try.
        network.setActiveNetworkInfo(null);
        sendEmail();
        assertEquals("no network connection", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", get(server.url() + "/recoveryemail"));

        network.setActiveNetworkInfo(connected);
        sendEmail();
        // Only with both an address and a connection does a request reach the server, and it
        // carries the stored address and password.
        assertEquals("[{\"email\":\"me@example.org\",\"password\":\"1234\"}]", get(server.url() + "/recoveryemail"));
        assertEquals("send email ok", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing()); // the lock asks again
    }
}
