/*
 * Tests the accounts screen, one account's ledger and sharing. It also provides the helpers open,
 * addAccount and saveRecord, which other tests reuse. Screens are driven through Robolectric with
 * AsyncTasks run inline, and the main looper is drained after each action. Results are read from
 * the views or straight from the SQLite tables through value. Records are written directly through
 * DatabaseManager, so a screen is rebuilt afterwards to show them.
 */
package com.jaldavel.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavel.android.account.AccountDetailActivity;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.GoogleAccountPrefs;
import unnamed.GoogleSignInStandIn;
import unnamed.Record;
import unnamed.SyncTask2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accounts screen, one account's ledger and sharing. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Passing Runnable::run as the executor makes each AsyncTask's background part run on the
     * calling thread, not on a pool thread the test would have to wait for.
     */
    @Before
    public void setUp() {
        // The screens' load and server tasks run to their end before the test reads the views.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    /**
     * Runs everything queued on the paused main looper, such as posted view updates and task
     * completions, before the test reads any view.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's first run (it sets the main currency), then the accounts screen. */
    public static AccountManagement open() {
        // The launcher's controller is discarded; only its first-run side effects are needed
        // before the accounts screen is built.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        AccountManagement am = Robolectric.buildActivity(AccountManagement.class).setup().get();
        idle();
        return am;
    }

    /** The program's start (launcher, Main, the records home), then the home's switch to the accounts view. */
    private static AccountManagement openFromHome() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Each screen is built from the intent the previous one started, so the extras it passes
        // reach the next screen; idle lets each screen's posted start run first.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(launch).getNextStartedActivity()).setup().get();
        idle();
        RecordActivity home = Robolectric.buildActivity(RecordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        // This menu item starts the accounts screen; the assert below checks that before the
        // screen is built.
        shadowOf(home).clickMenuItem(R.id.menu_set_account_view_as_home);
        Intent toAccounts = shadowOf(home).getNextStartedActivity();
        assertEquals(AccountManagement.class.getName(), toAccounts.getComponent().getClassName());
        AccountManagement am = Robolectric.buildActivity(AccountManagement.class, toAccounts).setup().get();
        idle();
        return am;
    }

    /** Fills and confirms the screen's add dialog; returns the dialog. */
    public static AlertDialog addAccount(AccountManagement am, String name, String amount) {
        am.findViewById(R.id.NewButton).performClick();
        // The latest dialog is the one the click just showed. Its fields are filled before the
        // positive button is pressed, so the screen reads them on confirm.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.account_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.amount)).setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returning the dialog lets a caller check that it stayed open when the input was refused.
        idle();
        return dialog;
    }

    /** The list's rows as "name|balance". */
    private static List<String> rows(AccountManagement am) {
        // Each row is made with a null convertView, so every call inflates a fresh row, and this
        // works before the list is laid out.
        ListView list = (ListView) am.findViewById(R.id.ListView01);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.account_name) + "|" + text(row, R.id.account_balance));
        }
        return rows;
    }

    private static int rowOf(AccountManagement am, String name) {
        List<String> rows = rows(am);
        for (int i = 0; i < rows.size(); i++) {
            // Matching on the name plus "|" stops "Wallet" from matching a longer name that starts
            // with it; an absent account fails with all rows listed.
            if (rows.get(i).startsWith(name + "|")) return i;
        }
        throw new AssertionError(name + " not in " + rows);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Writes a record straight to the database, bypassing the add form, so open screens don't show
     * it until they are rebuilt. Type 20 books the amount out of the account, and any other type
     * books it in. The main-currency amount equals the amount because every record is in USD.
     */
    public static void saveRecord(int type, String amount, String account, String date) {
        Record record = new Record();
        record.setAmount(amount);
        record.setAmountToMain(amount);
        record.setCurrencyCode("USD");
        record.setCategoryName("Food");
        record.setSubcategoryName("Lunch");
        if (type == 20) record.setOutPaymentName(account);
        else record.setInPaymentName(account);
        record.setDate(date);
        record.setType(type);
        DatabaseManager.getInstance().saveRecord(record);
    }

    private static String value(String sql, String... args) {
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args);
        // Returns the first column of the first row, or null when the query finds nothing; the
        // cursor is closed either way.
        String text = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return text;
    }

    @Test
    public void twoAccountsAndAnExpenseOnOneShowBothBalancesAndTheTotals() {
        AccountManagement am = openFromHome();
        addAccount(am, "Wallet", "100");
        addAccount(am, "Savings", "500");
        // Trace: Wallet goes 100 - 130 = -30 and Savings stays at 500. The income total shows the
        // positive balance of 500, the expense total shows -30, and the balance shows 500 - 30 =
        // 470.
        saveRecord(20, "130", "Wallet", "20240110");

        // Rebuilt because saveRecord went past the screen, so the first instance still shows the
        // old balances.
        am = Robolectric.buildActivity(AccountManagement.class).setup().get();
        idle();
        List<String> rows = rows(am);
        assertTrue(rows.toString(), rows.contains("Wallet|US$ -30"));
        assertTrue(rows.toString(), rows.contains("Savings|US$ 500"));
        View screen = am.getWindow().getDecorView();
        assertEquals("US$ 500", text(screen, R.id.total_income));
        assertEquals("US$ -30", text(screen, R.id.total_expense));
        assertEquals("US$ 470", text(screen, R.id.total_balance));
    }

    /** Long-presses the account's row and picks the context-menu entry with that title. */
    private static void contextMenu(AccountManagement am, String account, int title) {
        ListView list = (ListView) am.findViewById(R.id.ListView01);
        int row = rowOf(am, account);
        // The list has child views only after layout, and the 2000-pixel height keeps every row on
        // screen, so the child index equals the adapter row.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        list.showContextMenuForChild(list.getChildAt(row));
        // The context menu appears as a framework AlertDialog, not the support one the add dialog
        // uses; its entries are matched by their title text.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(am.getString(title))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + am.getString(title));
    }

    /** Confirms the latest dialog. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aDeletedAccountLeavesTheList() {
        AccountManagement am = open();
        addAccount(am, "Wallet", "100");
        saveRecord(20, "30", "Wallet", "20240110");
        String wallet = value("SELECT _id FROM payment_table WHERE payment_name='Wallet'");

        // An account with records (its opening amount is one) is hidden; its records stay.
        contextMenu(am, "Wallet", R.string.mainView_contextMenu_delete);
        confirm();
        assertFalse(rows(am).toString(), rows(am).toString().contains("Wallet"));
        // Hidden is set to 1. Both Wallet records, the opening amount and the 30 expense, are
        // still in record_table.
        assertEquals("1", value("SELECT hidden FROM payment_table WHERE _id=?", wallet));
        assertEquals("2", value("SELECT count(*) FROM record_table WHERE in_payment=? OR out_payment=?", wallet, wallet));

        // One without records is removed.
        String cash = am.getString(R.string.account_cash);
        // The cash account left by the launcher's first run has no records, so it is deleted
        // outright.
        contextMenu(am, cash, R.string.mainView_contextMenu_delete);
        confirm();
        assertFalse(rows(am).toString().contains(cash));
        assertEquals("0", value("SELECT count(*) FROM payment_table WHERE payment_name=?", cash));
    }

    @Test
    public void anEmptyNameIsRefusedAndTheDialogStays() {
        AccountManagement am = open();
        AlertDialog dialog = addAccount(am, "", "50");
        assertEquals(am.getString(R.string.account_msg_name_blank), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Three rows is the count a fresh first run leaves, so the refused name added nothing.
        assertEquals("3", value("SELECT count(*) FROM payment_table"));
    }

    @Test
    public void theDetailLedgerShowsTheRunningBalance() {
        AccountManagement am = open();
        addAccount(am, "Wallet", "100");
        // The records are dated in the current year so they fall in the detail screen's year tab.
        String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
        saveRecord(20, "30", "Wallet", year + "0110");
        saveRecord(10, "50", "Wallet", year + "0120");
        am = Robolectric.buildActivity(AccountManagement.class).setup().get();
        idle();
        ListView list = (ListView) am.findViewById(R.id.ListView01);
        // A tap on the row starts the detail screen, which is built from that intent so it opens
        // the account the intent names.
        list.performItemClick(null, rowOf(am, "Wallet"), 0);
        Intent toDetail = shadowOf(am).getNextStartedActivity();
        assertEquals(AccountDetailActivity.class.getName(), toDetail.getComponent().getClassName());

        AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class, toDetail).setup().get();
        idle();
        View screen = detail.getWindow().getDecorView();
        // Year tab: opening amount, the year's income and expense, and the balance at its end.
        assertEquals("US$ 120.00", text(screen, R.id.account_amount));
        // Trace: the balance is 100 + 50 - 30 = 120.
        assertEquals("US$ 100.00", text(screen, R.id.init_amount));
        assertEquals("US$ 50.00", text(screen, R.id.income_amount));
        assertEquals("US$ 30.00", text(screen, R.id.expense_amount));
        // Newest first, each row's amount and the balance right after it; then the add row.
        ListView ledger = (ListView) detail.findViewById(R.id.activity_account_detail_lv);
        assertEquals(3, ledger.getAdapter().getCount());
        // Trace, newest first: the 50 on the 20th ends at 100 - 30 + 50 = 120, and the -30 on the
        // 10th ends at 100 - 30 = 70.
        assertEquals("US$ 50.00 》 120.00", text(ledger.getAdapter().getView(0, null, ledger), R.id.priceLabel));
        assertEquals("US$ -30.00 》 70.00", text(ledger.getAdapter().getView(1, null, ledger), R.id.priceLabel));
    }

    @Test
    public void sharingAnAccountAddsTheUserOnTheServerAndListsIt() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            // The stub's address goes into preferences under SERVER_URL_KEY before any screen
            // opens, so the screens and the sync use the stub.
            String mail = "owner@example.com";
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("SERVER_URL_KEY", server.url()).commit();
            AccountManagement am = open();
            addAccount(am, "Wallet", "100");
            // Signed in and synced once, as sharing asks.
            GoogleAccountPrefs.saveGoogleAccount(PreferenceManager.getDefaultSharedPreferences(am),
                    mail, GoogleSignInStandIn.getToken(am, mail, null));
            // With the inline executor the sync runs to its end inside execute.
            new SyncTask2(mail, am, null).execute();
            idle();

            ((ListView) am.findViewById(R.id.ListView01)).performItemClick(null, rowOf(am, "Wallet"), 0);
            // The detail screen is built from the intent the row tap started, as in the ledger
            // test.
            AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class,
                    shadowOf(am).getNextStartedActivity()).setup().get();
            idle();
            shadowOf(detail).clickMenuItem(R.id.menu_share);
            Intent toShare = shadowOf(detail).getNextStartedActivity();
            assertEquals(AccountShareActivity.class.getName(), toShare.getComponent().getClassName());

            AccountShareActivity share = Robolectric.buildActivity(AccountShareActivity.class, toShare).setup().get();
            idle();
            ((EditText) share.findViewById(R.id.share_user)).setText("friend@example.com");
            share.findViewById(R.id.invite).performClick();
            idle();

            // A new share screen lists what the server holds: the user, not yet approved.
            share = Robolectric.buildActivity(AccountShareActivity.class, toShare).setup().get();
            // A new screen built from the same intent loads its list anew, so what it shows comes
            // from the server, not from the first screen's memory.
            idle();
            ListView list = (ListView) share.findViewById(R.id.share_list);
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("friend@example.com", text(row, R.id.gmail));
            assertEquals(R.drawable.bullet_grey, shadowOf(((android.widget.ImageView) row.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());

            // Removing it removes it on the server too.
            row.findViewById(R.id.deleteButton).performClick();
            // The delete button asks for confirmation first. The same screen's list empties at
            // once, and a rebuilt screen confirms that the server dropped the user.
            confirm();
            assertEquals(0, list.getAdapter().getCount());
            share = Robolectric.buildActivity(AccountShareActivity.class, toShare).setup().get();
            idle();
            assertEquals(0, ((ListView) share.findViewById(R.id.share_list)).getAdapter().getCount());

            // Without the server the invite fails and lists nobody.
            server.stop();
            ((EditText) share.findViewById(R.id.share_user)).setText("friend@example.com");
            // The server was stopped just above, so this invite fails. The stop in finally still
            // runs if an earlier assertion fails.
            share.findViewById(R.id.invite).performClick();
            idle();
            assertEquals("Share Failed!", ShadowToast.getTextOfLatestToast());
            assertEquals(0, ((ListView) share.findViewById(R.id.share_list)).getAdapter().getCount());
        } finally {
            server.stop();
        }
    }
}
