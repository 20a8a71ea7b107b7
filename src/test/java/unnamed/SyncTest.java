/*
 * Robolectric tests of record, photo and shared-account sync between installs of one account,
 * against a StubServer on a free port. setUp resets AppState and uses reflection to null the
 * static singletons, including the sync and transfer workers and the AWS transfer utility's
 * statics, so each install starts cold. The server URL is kept in default preferences under
 * SERVER_URL_KEY. freshInstall acts as another device: it deletes the database, clears
 * preferences, sets a new Android id and writes the URL again. Syncs start from the settings
 * switch or from the home menu, and awaitSync idles the main looper until the ok or fail toast
 * appears.
 */
package unnamed;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.Main;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordActivity;
import com.jaldavel.android.SettingsActivity;
import com.jaldavel.android.account.AccountDetailActivity;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync with the stand-in server between two installs of one account. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The signed-in account for most tests. The shared-account test uses plain addresses instead,
     * because that download sends the mails unencoded.
     */
    private static final String MAIL = "owner+money@example.com";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Singletons outlive a test: the database and the sync and photo-transfer workers (the
        // AWS TransferUtility keeps its own database in statics) start afresh on this install.
        AppState.reset();
        // The database singleton is initialised again right after AppState.reset, before any
        // screen or helper uses it.
        DatabaseManager.init(RuntimeEnvironment.getApplication(), AppUtils.photosDir, AppUtils.upgradeDatabaseFile);
        clear(S3Transfer.class, "instance", "transferUtility", "s3Client");
        clear(UploadScheduler.class, "instance");
        clear(DownloadScheduler.class, "instance");
        clear(SyncManager2.class, "instance");
        String aws = "com.amazonaws.mobileconnectors.s3.transferutility.";
        // These are library classes, so they are looked up by name; their statics would otherwise
        // hold on to an earlier test's transfer database.
        clear(Class.forName(aws + "TransferDBUtil"), "transferDBBase");
        clear(Class.forName(aws + "TransferStatusUpdater"), "transferStatusUpdater");
        // The Android id is the device id; the tests pass the same value as the device argument in
        // direct calls such as shareUser.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        // Port 0 lets the system choose a free port, which useServer then stores for the app to
        // use.
        server = StubServer.start(0);
        useServer();
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        // The stopped-server test stops the server itself and sets the field to null, so stop is
        // only called here when the server is still running.
        if (server != null) server.stop();
        AppState.reset();
    }

    private void useServer() {
        // commit writes synchronously, so the URL is already saved when the next screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SERVER_URL_KEY", server.url()).commit();
    }

    /** Another device: a fresh install (new database, no settings) with its own Android id. */
    private void freshInstall(String androidId) throws Exception {
        AppState.reset();
        RuntimeEnvironment.getApplication().deleteDatabase("AndroMoney.db");
        // Clearing preferences also removes the server URL and the saved sign-in, so useServer
        // puts the URL back while the sign-in stays gone until the next sync.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        DatabaseManager.init(RuntimeEnvironment.getApplication(), AppUtils.photosDir, AppUtils.upgradeDatabaseFile);
        useServer();
    }

    /** The program's start: launcher, Main, then the records home. */
    private static RecordActivity home() {
        // Each screen is built from the intent the one before it started. Idling after Main lets
        // it post its start of the records home.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent toMain = shadowOf(launch).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Main.class, toMain).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toHome = shadowOf(main).getNextStartedActivity();
        RecordActivity home = Robolectric.buildActivity(RecordActivity.class, toHome).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) ; // screens started so far are done with
        return home;
    }

    private static String syncFromSettings() throws InterruptedException {
        return syncFromSettings(MAIL);
    }

    /** Settings' sync switch: it opens the account picker, the user picks mail and the sync runs. */
    private static String syncFromSettings(String mail) throws InterruptedException {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Reset so awaitSync can only see toasts from this sync.
        ShadowToast.reset();
        click(settings, ReminderScheduler.autoSyncKey);
        // Turning the switch on starts the account picker for a result; answering it with the mail
        // as KEY_ACCOUNT_NAME is the user's pick, and that starts the sync.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, mail));
        return awaitSync(settings);
    }

    private static void click(SettingsActivity settings, String key) {
        // The preference is found by its key among the list's adapter items and clicked, and the
        // looper is idled so its handler runs; if no preference has the key, an AssertionError
        // naming it fails the test.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Runs the UI thread (the sync's screens and callbacks) until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 30 seconds of wall time, idling every 20 ms; after that the final assertTrue
        // fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the sync's report, "ok" or "fail". */
    private static String awaitSync(Activity activity) throws InterruptedException {
        String ok = activity.getString(R.string.sync_ok);
        String fail = activity.getString(R.string.sync_fail);
        // String.valueOf avoids a null before any toast has shown. The ok message is matched as a
        // prefix, since the toast may add text after it, while the fail message must match
        // exactly.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(ok) || fail.equals(ShadowToast.getTextOfLatestToast()));
        // Returns the resource text itself, so tests compare it with getString.
        return ShadowToast.getTextOfLatestToast().startsWith(ok) ? ok : fail;
    }

    private static int saveRecord(String amount, String remark, String date, String time) {
        Record record = new Record();
        record.setAmount(amount);
        record.setAmountToMain(amount);
        record.setCurrencyCode("USD");
        record.setCategoryName("Food");
        record.setSubcategoryName("Lunch");
        record.setOutPaymentName("Cash");
        record.setDate(date);
        record.setTimeText(time);
        record.setRemark(remark);
        // Type 20, with fixed currency, category, subcategory and payment names; the join on
        // category_table in the tests checks "Food".
        record.setType(20);
        DatabaseManager.getInstance().saveRecord(record);
        // The new record's id is read back as the largest _id, which holds only while nothing else
        // inserts a record in between.
        return Integer.parseInt(value("SELECT max(_id) FROM record_table"));
    }

    private static String value(String sql, String... args) {
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args);
        // First column of the first row, or null when the query returns no rows.
        String text = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return text;
    }

    /** Records still waiting to be uploaded (the pending rule of RecordSyncer). */
    private static int pending() {
        // Counts the records that belong to this install (user_id is null), that have never been
        // synced or that were changed after their last sync.
        return Integer.parseInt(value("SELECT count(*) FROM record_table WHERE user_id IS NULL"
                + " AND (sync_time IS NULL OR update_time > sync_time)"));
    }

    @Test
    public void aSecondInstallOfTheAccountGetsTheFirstOnesRowsWithTheEditAndWithoutTheDeletedOne() throws Exception {
        home();
        int lunch = saveRecord("120", "lunch", "20261210", "1230");
        int taxi = saveRecord("300", "taxi", "20261211", "0815");
        // A successful sync from the settings switch leaves auto sync on, which the next assertion
        // checks.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings());
        assertEquals(0, pending());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(ReminderScheduler.autoSyncKey, false));

        // Device A edits one record and deletes another; with auto sync now on, the record
        // screens' call after a save sends the changes up (on the upload worker).
        Thread.sleep(1100); // sync times have whole seconds: an edit in the sync's second would not count as newer
        DatabaseManager db = DatabaseManager.getInstance();
        Record edited = db.getRecord(lunch);
        edited.setAmount("150");
        edited.setAmountToMain("150");
        edited.setRemark("lunch and tea");
        db.updateRecord(edited);
        String taxiKey = value("SELECT hash_key FROM record_table WHERE _id=?", "" + taxi);
        db.deleteRecord(taxi);
        // Only the edit is pending: the deletion leaves the record table and is kept in
        // delete_table until it is uploaded.
        assertEquals(1, pending());
        AutoSyncHelper.syncIfEnabled(RuntimeEnvironment.getApplication(), MAIL, db.getDatabase(), db.getDatabaseHelper());
        // The upload runs on a worker, so the test waits until the edit is synced and delete_table
        // is empty again.
        await(() -> pending() == 0 && "0".equals(value("SELECT count(*) FROM delete_table")));

        // A new record goes up through the home menu's sync entry.
        saveRecord("80", "book", "20261212", "1900");
        RecordActivity homeA = home();
        // The home menu's sync entry is visible now that an account is set.
        assertTrue(shadowOf(homeA).getOptionsMenu().findItem(R.id.menu_sync).isVisible());
        ShadowToast.reset();
        shadowOf(homeA).clickMenuItem(R.id.menu_sync);
        assertEquals(homeA.getString(R.string.sync_ok), awaitSync(homeA));
        assertEquals(0, pending());

        // Device B: a fresh install signed in to the same account.
        freshInstall("device-b");
        home();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings());
        // Device B gets the edited lunch with its new amount and its original time and date, and
        // the book record with its category. The deleted taxi is absent both by its hash key and
        // by its remark, and nothing downloaded counts as pending.
        assertEquals("2", value("SELECT count(*) FROM record_table WHERE remark IN ('lunch and tea','book')"));
        assertEquals("150", value("SELECT mount FROM record_table WHERE remark='lunch and tea'"));
        assertEquals("1230", value("SELECT record_time FROM record_table WHERE remark='lunch and tea'"));
        assertEquals("20261210", value("SELECT date FROM record_table WHERE remark='lunch and tea'"));
        assertEquals("1900", value("SELECT record_time FROM record_table WHERE remark='book'"));
        assertEquals("0", value("SELECT count(*) FROM record_table WHERE hash_key=? OR remark IN ('lunch','taxi')", taxiKey));
        assertEquals("Food", value("SELECT c.category FROM record_table r JOIN category_table c ON r.category=c._id WHERE remark='book'"));
        assertEquals(0, pending());

        // The owner shares Cash with a friend, whose sync then lists it among the accounts others share.
        String cash = value("SELECT hash_key FROM payment_table WHERE payment_name='Cash'");
        // The owner, on device B, shares the Cash payment's hash key; the friend then syncs from a
        // third install.
        assertTrue(DatabaseManager.getInstance().shareUser(MAIL, "device-b", GoogleSignInStandIn.getToken(null, MAIL, null),
                MAIL, "friend@example.com", cash, 0));
        freshInstall("device-c");
        home();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings("friend@example.com"));
        // The shared account is listed by payment name, joined to the owner's email through
        // user_table.
        assertEquals("Cash|" + MAIL, value("SELECT p.payment_name || '|' || u.email FROM shared_payment_table p JOIN user_table u ON u._id=p.user_id"));
    }

    @Test
    public void aFriendOpeningTheSharedAccountGetsTheOwnersRecords() throws Exception {
        String owner = "owner@example.com"; // the shared account's download sends the mails unencoded
        String friend = "friend@example.com";
        home();
        saveRecord("120", "lunch", "20261210", "1230");
        saveRecord("300", "taxi", "20261211", "0815");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings(owner));
        String cash = value("SELECT hash_key FROM payment_table WHERE payment_name='Cash'");
        assertTrue(DatabaseManager.getInstance().shareUser(owner, "device-a", GoogleSignInStandIn.getToken(null, owner, null),
                owner, friend, cash, 0));

        freshInstall("device-b");
        home();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings(friend));
        // Someone the account is not shared with gets none of it.
        String stranger = "stranger@example.com";
        // A request for an address the account was not shared with stores no shared records.
        DatabaseManager.getInstance().syncSharedPayments(owner, "device-b", GoogleSignInStandIn.getToken(null, stranger, null),
                stranger, cash, null, null);
        assertEquals("0", value("SELECT count(*) FROM shared_record_table"));
        // The accounts screen lists the shared account last; tapping it opens its ledger, which downloads it.
        AccountManagement accounts = Robolectric.buildActivity(AccountManagement.class).setup().get();
        ListView list = (ListView) accounts.findViewById(R.id.ListView01);
        // The shared account is the last item on the accounts screen, and its intent carries the
        // shared account type.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        Intent toDetail = shadowOf(accounts).getNextStartedActivity();
        assertEquals(AccountDetailActivity.sharedAccountType, toDetail.getIntExtra("ACCOUNT_TYPE_KEY", 0));
        AccountDetailActivity detail = Robolectric.buildActivity(AccountDetailActivity.class, toDetail).setup().get();
        ListView ledger = (ListView) detail.findViewById(R.id.activity_account_detail_lv);
        // The ledger has both of the owner's records once the download has finished.
        await(() -> ledger.getAdapter().getCount() == 2);
        assertEquals("lunch,taxi", value("SELECT group_concat(remark) FROM (SELECT remark FROM shared_record_table ORDER BY remark)"));
        assertEquals("Food", value("SELECT c.category FROM shared_record_table r JOIN shared_category_table c ON r.category=c._id WHERE remark='taxi'"));
        // Its sync time is kept under the key that removing the shared account clears.
        String key = "SELECT count(*) FROM sync_table WHERE table_name='" + cash + "_" + owner + "'";
        assertEquals("1", value(key));
        DatabaseManager.getInstance().deleteSharedPayment(Integer.parseInt(value("SELECT _id FROM shared_payment_table")));
        assertEquals("0", value(key));
        // Item 0 is the taxi record, shown as -300.00, since the ledger lists the most recent date
        // first.
        TextView newest = ledger.getAdapter().getView(0, null, ledger).findViewById(R.id.priceLabel);
        assertTrue(newest.getText().toString(), newest.getText().toString().contains("-300.00"));
    }

    @Test
    public void aRecordDeletedAfterASyncStaysDeletedWhenHomesSyncRuns() throws Exception {
        home();
        saveRecord("120", "lunch", "20261210", "1230");
        int taxi = saveRecord("300", "taxi", "20261211", "0815");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings());
        // Deleted after the sync, so the deletion is only in delete_table when the home's sync
        // runs. That sync downloads the record again before it uploads the deletion, and only
        // lunch is left afterwards.
        DatabaseManager.getInstance().deleteRecord(taxi);
        // Home's sync downloads before it uploads the deletion.
        RecordActivity homeA = home();
        ShadowToast.reset();
        shadowOf(homeA).clickMenuItem(R.id.menu_sync);
        assertEquals(homeA.getString(R.string.sync_ok), awaitSync(homeA));
        assertEquals("lunch", value("SELECT group_concat(remark) FROM record_table"));

        freshInstall("device-b");
        home();
        // A fresh install that then syncs receives lunch alone, so the deletion did reach the
        // server.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings());
        assertEquals("lunch", value("SELECT group_concat(remark) FROM record_table"));
    }

    @Test
    public void aRecordSavedOrDeletedWhileTheUploadRunsWaitsForTheNextRun() throws Exception {
        home();
        int lunch = saveRecord("120", "lunch", "20261210", "1230");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings());
        saveRecord("42", "coffee", "20261213", "0900");
        // The override saves "tea" and deletes lunch while the upload is in flight, between
        // building the request and posting it.
        RecordSyncer syncer = new RecordSyncer(DatabaseManager.getInstance().getDatabase(), RuntimeEnvironment.getApplication()) {
            @Override
            public boolean postJson(org.json.JSONObject root, String url) {
                saveRecord("9", "tea", "20261213", "1000");
                DatabaseManager.getInstance().deleteRecord(lunch);
                return super.postJson(root, url);
            }
        };
        assertTrue(syncer.syncRecordTable(MAIL, "device-a", GoogleSignInStandIn.getToken(null, MAIL, null), null, null));
        // Coffee, which was in the request, is synced; tea, saved during the upload, stays pending
        // with no sync time; lunch's deletion stays in delete_table for the next run.
        assertEquals(1, pending());
        assertEquals("tea", value("SELECT remark FROM record_table WHERE sync_time IS NULL"));
        assertEquals("1", value("SELECT count(*) FROM delete_table WHERE table_name='record_table'"));
    }

    /** Settings' "sync images" entry: picks "always" in its dialog. */
    private static void syncImagesAlways() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "pref_key_sync_image");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 is the second entry in the dialog's list.
        choice.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPhotoAttachedOnOneInstallReachesTheOther() throws Exception {
        home();
        syncImagesAlways();
        int id = saveRecord("55", "receipt", "20261209", "1100");
        String recordKey = value("SELECT hash_key FROM record_table WHERE _id=?", "" + id);
        // As the record screen attaches a photo: the picture file under the photo key, and its row.
        File photo = new File(AppUtils.photosDir, "photo-1.jpg");
        photo.getParentFile().mkdirs();
        byte[] picture = "JPEG picture bytes".getBytes("UTF-8");
        Files.write(photo.toPath(), picture);
        DatabaseManager.getInstance().insertImage("photo-1", recordKey);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings());
        // The upload stores the photo's address and then sends the photo row.
        await(() -> "1".equals(value("SELECT count(*) FROM image_table WHERE url IS NOT NULL AND sync_time IS NOT NULL")));

        freshInstall("device-b");
        // Both installs share one file system, so the local copy is deleted; the byte comparison
        // then holds only if device B downloaded it.
        assertTrue(photo.delete());
        home();
        syncImagesAlways();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings());
        assertEquals(recordKey, value("SELECT record_hash_key FROM image_table WHERE hash_key='photo-1'"));
        // local_update_time is set once the picture has been downloaded to this install.
        await(() -> "1".equals(value("SELECT count(*) FROM image_table WHERE hash_key='photo-1' AND local_update_time IS NOT NULL")));
        assertArrayEquals(picture, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void withTheServerStoppedTheSyncFailsAndTheRowsStayUnsynced() throws Exception {
        home();
        saveRecord("42", "coffee", "20261213", "0900");
        server.stop();
        // Set to null so tearDown does not stop the server a second time.
        server = null;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_fail), syncFromSettings());
        // The failed sync leaves the record pending and auto sync switched off.
        assertEquals(1, pending());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(ReminderScheduler.autoSyncKey, false));
    }

    @Test
    public void aTokenTheServerRefusesAsksForANewSignIn() throws Exception {
        home();
        saveRecord("42", "coffee", "20261213", "0900");
        // Signed in earlier with a token the app once verified, which the server no longer takes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        GoogleAccountPrefs.saveGoogleAccount(prefs, MAIL, "expired-token");
        // The token is saved as the account's and marked as authorized, so the switch syncs at
        // once instead of asking for an account.
        AuthHelper.markAuthorized(RuntimeEnvironment.getApplication(), "expired-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, ReminderScheduler.autoSyncKey);
        // The 403 clears the account and opens the account picker (request 1).
        boolean[] picker = {false};
        await(() -> {
            // Consumes every intent started for a result and notes whether any of them used
            // request code 1, the account picker.
            for (ShadowActivity.IntentForResult i; (i = shadowOf(settings).getNextStartedActivityForResult()) != null; ) {
                picker[0] |= i.requestCode == 1;
            }
            return picker[0];
        });
        // After the refusal, no Google account is saved and the record is still pending.
        assertEquals(null, AutoSyncHelper.getGoogleAccount(settings));
        assertEquals(1, pending());
    }

    /** Uploads go in batches of 501 records, and the stand-in serves 500 records a page. */
    @Test
    public void aLargeLedgerGoesUpInBatchesAndComesDownInPages() throws Exception {
        home();
        // 502 records: two upload batches, and two download pages on the other install.
        for (int i = 0; i < 502; i++) saveRecord("" + (i + 1), "item " + i, "20261201", "1000");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings());
        assertEquals(0, pending());
        freshInstall("device-b");
        home();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_ok), syncFromSettings());
        assertEquals("502", value("SELECT count(*) FROM record_table WHERE remark LIKE 'item %'"));
        // item 501 was saved with amount 502, so its arrival shows the second page was fetched as
        // well.
        assertEquals("502", value("SELECT mount FROM record_table WHERE remark='item 501'"));
    }
}
