/*
 * Tests backup, restore, CSV export and CSV import on ImportExportActivity by clicking its list
 * rows and the alert dialogs they open, then comparing every record, with names resolved, before
 * and after. setUp points external storage at the parent of the app's folder and empties that
 * folder, so no backup or CSV from an earlier test is found. The cloud tests start a local server
 * from AppState. The Drive tests also add a Google account to the AccountManager shadow, build the
 * Drive screen from the intent the confirmation queued, and check over HTTP what the server
 * received. freshInstall deletes the database file and opens a new database, which shows that
 * imported data came only from the file.
 */
package com.jaldavel.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.jaldavel.google.GoogleDriveUploadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.Record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CSV export and import, backup and restore (device storage, auto-backups, e-mail, Drive). */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    // Rows of the screen's list, in the order buildMenu adds them.
    static final int BACKUP = 1, RESTORE = 2, EXPORT_CSV = 3, IMPORT_CSV = 4, AUTO_BACKUPS = 5;

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(MoneyUtils.appDirFile.getParentFile().toPath());
        // The app's folders hang off external storage, fixed when MoneyUtils was first loaded.
        MoneyUtils.appDirFile.mkdirs();
        MoneyUtils.backupDirFile.mkdirs();
        MoneyUtils.tempDirFile.mkdirs();
        // Only the app folder's direct entries are deleted. File.delete does not remove a folder
        // that still has contents, so any non-empty subfolder stays.
        for (File f : MoneyUtils.appDirFile.listFiles()) f.delete();
    }

    @After
    public void tearDown() throws Exception {
        // Only the cloud tests set server; the other tests leave it null.
        if (server != null) server.stop();
        AppState.reset();
    }

    // ---- helpers ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds with 25 ms sleeps. File and network work finishes asynchronously, so
        // the looper is idled each round to run what it posts back. The idle after the loop runs
        // anything posted after the last check.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    void waitForToast(int text) throws InterruptedException {
        // Only the latest toast is compared, so a matching toast left from an earlier step would
        // pass at once. Tests call ShadowToast.reset where that matters.
        waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    static ImportExportActivity openScreen() {
        return Robolectric.buildActivity(ImportExportActivity.class).setup().get();
    }

    static void clickRow(ImportExportActivity screen, int row) {
        ListView list = (ListView) screen.findViewById(R.id.ListView01);
        // The row number is passed as both position and id. The idle lets the dialog the row opens
        // be showing before the next step.
        list.performItemClick(null, row, row);
        idle();
    }

    static void chooseItem(int item) {
        // Always acts on the latest alert dialog, so a choice made in a dialog that the previous
        // choice opened targets that new dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The amount and the main-currency amount are equal, and the currency is always USD, so
     * records compare the same before and after export.
     */
    static Record record(int type, String amount, String category, String subcategory, String out, String in,
                         String date, String remark) {
        Record record = new Record();
        record.setType(type);
        record.setAmount(amount);
        record.setAmountToMain(amount);
        record.setCurrencyCode("USD");
        record.setCategoryName(category);
        record.setSubcategoryName(subcategory);
        record.setOutPaymentName(out);
        record.setInPaymentName(in);
        record.setDate(date);
        record.setRemark(remark);
        return record;
    }

    static void saveSomeRecords() {
        DatabaseManager db = DatabaseManager.getInstance();
        // The remark holds a comma, double quotes, a backslash and a newline, so CSV quoting and
        // escaping are exercised in both directions.
        Record lunch = record(20, "120.5", "Food", "Lunch", "Cash", "", "20261214",
                "tea, \"cake\" \\ and\nmore");
        lunch.setReference("Trip");
        lunch.setExtra("Cafe");
        db.saveRecord(lunch);
        // Across the three records of types 20, 10 and 30, the out-payment only, the in-payment
        // only and both payments are set, so each payment column holds both filled and empty
        // values.
        db.saveRecord(record(10, "3000", "Salary", "", "", "Bank", "20261201", "december"));
        db.saveRecord(record(30, "200", "Transfer", "", "Bank", "Cash", "20261202", ""));
    }

    /** Every record with its names resolved, one string per record. */
    static List<String> records() {
        // LEFT JOINs keep records whose category, payment, project or payee is unset, and they
        // turn ids into names. _id, hash_key and record_time are selected as well, so a restore or
        // import must also reproduce those exactly. ORDER BY r._id keeps the list order stable.
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(
                "SELECT r._id, r.currency_code, r.mount, c.category, s.subcategory, r.date, po.payment_name,"
                        + " pi.payment_name, r.remark, pr.project_name, pa.payee_name, r.hash_key, r.record_time"
                        + " FROM record_table r LEFT JOIN category_table c ON c._id = r.category"
                        + " LEFT JOIN subcategory_table s ON s._id = r.sub_category"
                        + " LEFT JOIN payment_table po ON po._id = r.out_payment"
                        + " LEFT JOIN payment_table pi ON pi._id = r.in_payment"
                        + " LEFT JOIN project_table pr ON pr._id = r.project"
                        + " LEFT JOIN payee_table pa ON pa._id = r.payee ORDER BY r._id", null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // Null columns are appended as "null", so a missing value stays different from an
            // empty string.
            for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append(" | ");
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    /** A new install: the database file is gone and the app opens a new one. */
    void freshInstall() throws Exception {
        // State is reset before the file is deleted. init then opens a new, empty database, as the
        // size-0 check that follows confirms.
        AppState.reset();
        app.deleteDatabase("AndroMoney.db");
        DatabaseManager.init(app, AppUtils.photosDir, AppUtils.upgradeDatabaseFile);
    }

    // ---- CSV ----

    @Test
    public void recordsExportedToCsvComeBackEqualInAFreshInstallInEachFormat() throws Exception {
        saveSomeRecords();
        List<String> before = records();
        assertEquals(3, before.size());
        // Windows Excel, Mac Numbers, Mac Excel: the title row tells the import its charset and
        // delimiter.
        for (int format = 0; format < 3; format++) {
            // The file is deleted first, so the length check below proves that this round wrote
            // it.
            MoneyUtils.csvFile.delete();
            ImportExportActivity screen = openScreen();
            clickRow(screen, EXPORT_CSV);
            // The first dialog picks the format by position, and the second picks the range of
            // records.
            chooseItem(format);
            chooseItem(0); // all records
            waitForToast(R.string.mainView_toast_export_csv_to_sd_ok);
            assertTrue(MoneyUtils.csvFile.length() > 0);

            // The import runs against an empty new database, so equality with before means every
            // field, _id included, came back from the CSV.
            freshInstall();
            assertEquals(0, records().size());
            screen = openScreen();
            clickRow(screen, IMPORT_CSV);
            chooseItem(0); // from the device's storage
            chooseItem(0); // overwrite all
            waitForToast(R.string.mainView_toast_import_from_sd_ok);
            assertEquals("format " + format, before, records());
        }
    }

    @Test
    public void aBadCsvRowIsReportedWithTheRowsImportedBeforeItAndAnUnknownTitleRowImportsNothing() throws Exception {
        DatabaseManager.getInstance().saveRecord(record(20, "5", "Food", "", "Cash", "", "20260101", "good"));
        // Writes the CSV directly, without the screen. The title row it writes contains the
        // "Google Documents" text that the second half of the test replaces.
        DatabaseManager.getInstance().exportCsv(MoneyUtils.csvFile, 4, null);
        // The periodic cell must hold six |-separated parts.
        try (FileWriter w = new FileWriter(MoneyUtils.csvFile, true)) {
            // Appends a row with the same 14 cells as the export. Its tenth cell, 1|x, has two
            // parts instead of six, so the import rejects it.
            w.write("\"\",\"USD\",\"7\",\"Food\",\"\",\"20260102\",\"Cash\",\"\",\"bad\",\"1|x\",\"\",\"\",\"\",\"\"\n");
        }
        freshInstall();
        ImportExportActivity screen = openScreen();
        clickRow(screen, IMPORT_CSV);
        chooseItem(0);
        chooseItem(0);
        waitForToast(R.string.file_format_error);
        // The failure message is formatted with 1, the number of rows imported before the bad one,
        // and that good row stays in the database.
        assertTrue(ShadowToast.showedToast(String.format(app.getString(R.string.import_faile_msg), 1)));
        List<String> rows = records();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("good"));

        String csv = new String(Files.readAllBytes(MoneyUtils.csvFile.toPath()), "UTF-8");
        // With an unknown name in the title row, the import stops before reading any row, so even
        // the keep-both choice adds nothing.
        Files.write(MoneyUtils.csvFile.toPath(), csv.replace("Google Documents", "Lotus 123").getBytes("UTF-8"));
        // Cleared so the wait below needs a new file-format toast, not the one from the first
        // import.
        ShadowToast.reset();
        clickRow(screen, IMPORT_CSV);
        chooseItem(0);
        chooseItem(1); // keep both
        waitForToast(R.string.file_format_error);
        assertEquals(rows, records());
    }

    // ---- backups on the device ----

    @Test
    public void aBackupRestoredOverChangedDataBringsTheOldRowsBack() throws Exception {
        saveSomeRecords();
        List<String> before = records();
        ImportExportActivity screen = openScreen();
        clickRow(screen, BACKUP);
        ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        assertEquals(View.GONE, menu.getAdapter().getView(0, null, menu).findViewById(R.id.radio).getVisibility()); // rows with arrows show no radio
        chooseItem(0); // to the device's storage
        // The device backup is done by the time the click and idle return, so its toast is checked
        // without waiting.
        assertEquals(app.getString(R.string.mainView_toast_backup_to_sd_ok), ShadowToast.getTextOfLatestToast());

        // One record is removed and a new one is added, so equality after the restore shows rows
        // were both brought back and dropped.
        DatabaseManager.getInstance().getDatabase().delete("record_table", "mount = ?", new String[]{"3000"});
        DatabaseManager.getInstance().saveRecord(record(20, "9", "Food", "", "Cash", "", "20261215", "new"));
        clickRow(screen, RESTORE);
        chooseItem(0);
        // The restore asks for confirmation before it replaces the data.
        confirm();
        waitForToast(R.string.mainView_toast_restore_from_sd_ok);
        assertEquals(before, records());
    }

    @Test
    public void anAutoBackupIsListedAndRestoredAndTheSameDayRollbackUndoesTheRestore() throws Exception {
        saveSomeRecords();
        List<String> before = records();
        // Writes the first auto-backup, which becomes the list's only entry.
        assertNotNull(AppUtils.rotateBackupFile(app, DatabaseManager.getInstance(), true));
        DatabaseManager.getInstance().saveRecord(record(20, "9", "Food", "", "Cash", "", "20261215", "new"));
        List<String> changed = records();

        ImportExportActivity screen = openScreen();
        clickRow(screen, AUTO_BACKUPS);
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, list.getListView().getAdapter().getCount()); // bk_1, no rollback yet
        chooseItem(0);
        confirm();
        waitForToast(R.string.mainView_toast_restore_from_sd_ok);
        // Restoring it brings back the three records and drops the one saved after the backup.
        assertEquals(before, records());

        ShadowToast.reset();
        clickRow(screen, AUTO_BACKUPS);
        list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // After a restore, the list gains a rollback entry at position 1. Choosing it returns the
        // data to the state just before that restore.
        assertEquals(app.getString(R.string.mainView_optionsMenu_recovery_rollback),
                list.getListView().getAdapter().getItem(1));
        chooseItem(1);
        confirm();
        waitForToast(R.string.mainView_toast_restore_from_sd_ok);
        assertEquals(changed, records());
    }

    @Test
    public void emailingTheDatabaseOrTheCsvSharesACopyThroughTheFileProvider() throws Exception {
        saveSomeRecords();
        ImportExportActivity screen = openScreen();
        clickRow(screen, BACKUP);
        chooseItem(3); // e-mail the database
        // Item 3 of the backup dialog shares the database file itself.
        assertSharedThroughTheProvider(shadowOf(screen).getNextStartedActivity(), AppUtils.databaseFile);

        clickRow(screen, EXPORT_CSV);
        chooseItem(4); // e-mail the CSV
        chooseItem(1); // as Mac Numbers
        chooseItem(0); // all records
        waitForToast(R.string.mainView_toast_export_csv_to_sd_ok);
        // The CSV is written before the share starts, so the export toast is awaited first.
        assertSharedThroughTheProvider(shadowOf(screen).getNextStartedActivity(), AppUtils.exportCsvFile);
    }

    void assertSharedThroughTheProvider(Intent chooser, File file) throws Exception {
        // The chooser wraps a send intent whose stream is a content URI with the authority of the
        // package name plus ".files", not a file path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName() + ".files", stream.getAuthority());
        assertTrue(file.length() > 0);
        // Only the file name at the end of the path is matched; the path segments before it are
        // not checked.
        assertTrue(stream.getPath().endsWith("/" + file.getName()));
    }

    // ---- Google Drive, on the stand-in server ----

    void useDriveStandIn() throws Exception {
        // The server answers the Drive calls, and the account added here is the one the picker can
        // offer.
        server = AppState.startServer();
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
    }

    /** Starts the Drive screen that the confirmation opened, answering the account picker if asked. */
    GoogleDriveBackupActivity startDriveScreen(ImportExportActivity screen, String chooseAccount) {
        // The confirmation queues the Drive screen's intent, which is then built by hand. The
        // picker is answered only when chooseAccount is given; with null, the screen must use an
        // account saved earlier.
        confirm();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GoogleDriveBackupActivity.class.getName(), next.getComponent().getClassName());
        GoogleDriveBackupActivity drive = Robolectric.buildActivity(GoogleDriveBackupActivity.class, next).setup().get();
        if (chooseAccount != null) {
            Intent picker = shadowOf(drive).getNextStartedActivityForResult().intent;
            shadowOf(drive).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, chooseAccount));
        }
        return drive;
    }

    /** The stand-in's files with this title, and the bytes of the first. */
    JSONArray driveFiles(String title) throws Exception {
        // Uses Drive v2 files query syntax, URL-encoded. The server answers with a JSON object
        // whose items array lists the matches.
        String q = URLEncoder.encode("title = '" + title + "' and trashed = false", "UTF-8");
        return new JSONObject(new String(get(server.url() + "/drive/v2/files?q=" + q), "UTF-8")).getJSONArray("items");
    }

    static byte[] get(String url) throws Exception {
        // A plain GET. HttpURLConnection throws from getInputStream on an error status, which
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void aDriveBackupUploadsTheDatabaseAndADriveRestoreBringsItBack() throws Exception {
        useDriveStandIn();
        saveSomeRecords();
        List<String> before = records();
        ImportExportActivity screen = openScreen();
        clickRow(screen, BACKUP);
        chooseItem(2); // Google Drive
        // isFinishing becomes true once the Drive screen has finished its work, so it serves as
        // the completion signal.
        waitFor(startDriveScreen(screen, "me@example.com")::isFinishing);
        JSONArray files = driveFiles(MoneyUtils.backupDbFile.getName());
        assertEquals(1, files.length());
        // The uploaded bytes, fetched through the file's downloadUrl, must equal the local backup
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(MoneyUtils.backupDbFile.toPath()),
                get(files.getJSONObject(0).getString("downloadUrl")));

        // The local backup and all records are removed, so the restore can only come from the
        // server.
        MoneyUtils.backupDbFile.delete();
        DatabaseManager.getInstance().getDatabase().delete("record_table", null, null);
        clickRow(screen, RESTORE);
        chooseItem(2);
        waitFor(startDriveScreen(screen, null)::isFinishing); // the account is remembered
        assertEquals(before, records());
    }

    @Test
    public void csvUploadedAsASheetIsImportedBackIntoAFreshInstall() throws Exception {
        useDriveStandIn();
        saveSomeRecords();
        List<String> before = records();
        ImportExportActivity screen = openScreen();
        clickRow(screen, EXPORT_CSV);
        chooseItem(3); // Google
        GoogleDriveBackupActivity drive = startDriveScreen(screen, "me@example.com");
        // Chosen after the Drive screen starts, so this click acts on the dialog that screen
        // shows.
        chooseItem(0); // all records
        waitFor(drive::isFinishing);
        // The sheet is titled with the app folder's name and stored with the Google spreadsheet
        // MIME type.
        JSONArray sheets = driveFiles(AppUtils.appDir.getName());
        assertEquals(1, sheets.length());
        assertEquals("application/vnd.google-apps.spreadsheet", sheets.getJSONObject(0).getString("mimeType"));

        freshInstall();
        screen = openScreen();
        clickRow(screen, IMPORT_CSV);
        chooseItem(1); // from Google
        drive = startDriveScreen(screen, null);
        // Again answered on the Drive screen's dialog, after it reused the remembered account.
        chooseItem(0); // overwrite all
        waitFor(drive::isFinishing);
        assertEquals(app.getString(R.string.mainView_toast_download_from_google_documents_ok),
                ShadowToast.getTextOfLatestToast());
        assertEquals(before, records());
    }

    @Test
    public void theAutoBackupIsUploadedUnderTheTitleTheDriveRestoreReads() throws Exception {
        useDriveStandIn();
        // Saving the account beforehand lets the upload service run with no picker.
        unnamed.GoogleAccountPrefs.saveGoogleAccount(PreferenceManager.getDefaultSharedPreferences(app),
                "me@example.com", null);
        saveSomeRecords();
        List<String> before = records();
        // The alarm's receiver makes the auto-backup and hands it to the upload service.
        new NotificationReceiver().onReceive(app, new Intent().putExtra("msg", "backup"));
        // The receiver only queues the service start. The service is then built by hand and given
        // one start command with id 1.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(GoogleDriveUploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(GoogleDriveUploadService.class, upload).create().startCommand(0, 1);
        // A query that fails while the upload is still running counts as not done, so the wait
        // retries instead of failing.
        waitFor(() -> {
            try {
                return driveFiles(MoneyUtils.backupDbFile.getName()).length() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        DatabaseManager.getInstance().getDatabase().delete("record_table", null, null);
        ImportExportActivity screen = openScreen();
        clickRow(screen, RESTORE);
        chooseItem(2);
        waitFor(startDriveScreen(screen, null)::isFinishing);
        assertEquals(before, records());
    }

    // ---- Dropbox, on the stand-in server ----

    @Test
    public void aDropboxBackupPutsTheDatabaseOnTheServerAndADropboxRestoreBringsTheOldRowsBack() throws Exception {
        server = AppState.startServer();
        // The token the Dropbox sign-in would have stored.
        app.getSharedPreferences("andromoney-dropbox", 0).edit().putString("access-token", "token").commit();
        saveSomeRecords();
        List<String> before = records();
        ImportExportActivity screen = openScreen();
        clickRow(screen, BACKUP);
        chooseItem(1); // Dropbox
        confirm();
        waitForToast(R.string.mainView_toast_upload_to_dropbox_ok);
        // Dropbox downloads are POST requests with the path in the Dropbox-API-Arg header. The
        // server returns the stored file body, which must match the local backup.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/2/files/download").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Dropbox-API-Arg", "{\"path\": \"/andromoney.db\"}");
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(MoneyUtils.backupDbFile.toPath()), in.readAllBytes());
        }

        // The local copy is deleted and the rows are changed, so a match afterwards can only come
        // from the server's file.
        MoneyUtils.backupDbFile.delete();
        DatabaseManager.getInstance().getDatabase().delete("record_table", "mount = ?", new String[]{"3000"});
        DatabaseManager.getInstance().saveRecord(record(20, "9", "Food", "", "Cash", "", "20261215", "new"));
        clickRow(screen, RESTORE);
        chooseItem(1); // Dropbox
        confirm();
        waitForToast(R.string.mainView_toast_download_from_dropbox_ok);
        assertEquals(before, records());
    }
}
