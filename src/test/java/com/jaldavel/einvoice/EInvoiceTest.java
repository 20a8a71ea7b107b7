/*
 * Robolectric tests drive the e-invoice screens against a local StubServer that AppState starts
 * fresh for each test. Each test seeds the server by posting form fields with post, then works the
 * activities by clicking views and menu items. Where the app finishes work on worker threads,
 * await idles the main looper until a condition holds. started picks the intent an activity
 * launched, so the next screen can be built from it, and carrierWithInvoices is the shared setup
 * most tests start from. setUp and tearDown both clear cached static clients, and setUp also
 * deletes cached invoice files, so no state carries from one test to the next.
 */
package com.jaldavel.einvoice;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.jaldavel.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.CameraSource;
import unnamed.Card;
import unnamed.DatabaseManager;
import unnamed.InvoicePeriods;
import unnamed.MoneyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E-invoice carriers, invoice import, winning checks, barcode capture. */
@RunWith(RobolectricTestRunner.class)
public class EInvoiceTest {
    /**
     * Formatted once, when the class loads, in the default time zone. The seeded invoices carry
     * it, and the import test compares it with the record's date column, so the invoices fall in
     * the current invoice period.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    /**
     * Replaced in every setUp, so its URL can change from one test to the next.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts so that no client built against an earlier test's server
        // address is reused.
        clearClients();
        // listFiles returns null when the directory does not exist; the ternary turns that case
        // into a loop with nothing to do. Clearing the directory makes the cache-file assertions
        // in the winning query test depend only on that test.
        File[] cached = new File(MoneyUtils.invoiceDir).listFiles();
        for (File f : cached == null ? new File[0] : cached) f.delete();
        server = AppState.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // The server stops before the clients are cleared and AppState is reset, so no client
        // still points at a running server after this test.
        server.stop();
        clearClients();
        AppState.reset();
    }

    /** The S3 client (bound to one server address) and the cached app id outlive one test. */
    private static void clearClients() throws Exception {
        // Each entry is "Class.field": the part before the dot, prefixed with the unnamed package,
        // names the class, and the part after it names a static field.
        for (String name : new String[]{"S3Transfer.instance", "S3Transfer.transferUtility", "S3Transfer.s3Client",
                "InvoiceApiClient.instance"}) {
            Field field = Class.forName("unnamed." + name.split("\\.")[0]).getDeclaredField(name.split("\\.")[1]);
            // The fields may be private; passing null as the target is how a static field is set
            // by reflection.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Posts form fields to the stand-in (what citizens and sellers give the platform). */
    private void post(String path, String... fields) throws Exception {
        // fields alternates name and value, so it must have an even length, or fields[i + 1] goes
        // out of bounds. Only values are URL-encoded, as UTF-8; names go out as given.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        // Turning on output makes HttpURLConnection send a POST carrying the encoded body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode is what sends the request and reads the reply; asserting 200 makes a
        // seeding failure stop the test here rather than in a later, less clear assertion.
        assertEquals(200, c.getResponseCode());
    }

    /** Runs the main looper until the condition holds (the calls run on worker threads). */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds of idling plus a 10 ms sleep, about ten seconds. If the condition is
        // still false after that, the final assertTrue fails the test.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Idles first so that startActivity calls posted to the main looper have run. Intents for
        // other screens are consumed and dropped, and null comes back if none matches.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    private static View row(View list, int position) {
        // List views create their child rows only during measure and layout, so a fixed 1000 by
        // 2000 pixel pass runs first. getChildAt counts on-screen children, which equal adapter
        // positions only while the list is scrolled to the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return ((ViewGroup) list).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The carrier list, from the drawer's e-invoice entry. */
    private ActivityController<EInvoiceActivity> carrierList() {
        // setup drives the activity through create, start and resume, so its views exist at once.
        return Robolectric.buildActivity(EInvoiceActivity.class).setup();
    }

    /** Fills the add form opened from the list and saves it; returns the form. */
    private AddCarrierActivity addOnTheForm(EInvoiceActivity list, String name, String no, String code) {
        list.findViewById(R.id.activity_einvoice_add_btn).performClick();
        // The form is built from the intent that the add button started, so it gets whatever
        // extras the list put in that intent.
        AddCarrierActivity form = Robolectric.buildActivity(AddCarrierActivity.class,
                started(list, AddCarrierActivity.class)).setup().get();
        ((EditText) form.findViewById(R.id.carrier_info_card_name_et)).setText(name);
        // The phone barcode type is chosen before the number and code are typed.
        form.findViewById(R.id.carrier_info_phone_bar_code_rb).performClick();
        ((EditText) form.findViewById(R.id.carrier_info_card_number_et)).setText(no);
        ((EditText) form.findViewById(R.id.carrier_info_encrypt_et)).setText(code);
        // Saving first checks the fields on the form and only then asks the platform to confirm
        // the carrier.
        shadowOf(form).clickMenuItem(R.id.action_save);
        return form;
    }

    /** A phone carrier registered on the platform, added in the app, with two invoices of today. */
    private CarrierDetailActivity carrierWithInvoices() throws Exception {
        // The carrier is registered with the server before it is added in the app, since adding it
        // needs the platform check to succeed. Items are "name:quantity:price" separated by
        // semicolons; the second invoice's 320 is 1 × 300 + 2 × 10.
        post("/einvoice/carriers", "cardType", "3J0002", "cardNo", "/ABC1234", "cardEncrypt", "1234");
        post("/einvoice/invoices", "cardNo", "/ABC1234", "invNum", "AB12345678", "invDate", TODAY,
                "invoiceTime", "9:05:30", "sellerName", "咖啡店", "amount", "100", "items", "咖啡:2:50");
        post("/einvoice/invoices", "cardNo", "/ABC1234", "invNum", "CD87654321", "invDate", TODAY,
                "invoiceTime", "18:30:00", "sellerName", "書店", "amount", "320", "items", "書:1:300;袋子:2:10");
        ActivityController<EInvoiceActivity> list = carrierList();
        AddCarrierActivity form = addOnTheForm(list.get(), "手機", "/ABC1234", "1234");
        // The platform check runs off the main thread, and the form finishes only once it
        // succeeds.
        await(form::isFinishing);
        // Pausing and resuming the list makes it reload and show the carrier that was just saved.
        list.pause().resume();
        row(list.get().findViewById(R.id.activity_einvoice_carrier_rv), 0)
                .findViewById(R.id.item_carrier_contain_ll).performClick();
        return Robolectric.buildActivity(CarrierDetailActivity.class,
                started(list.get(), CarrierDetailActivity.class)).setup().get();
    }

    private static void importInvoices(CarrierDetailActivity detail, String toast) throws Exception {
        // Resetting first means the wait can only match a toast from this import, not one from an
        // earlier import with the same text.
        ShadowToast.reset();
        detail.findViewById(R.id.activity_carrier_detail_import_btn).performClick();
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int invoiceRecords() {
        // Counts only the records whose hash_key is one of the two seeded invoice numbers; the
        // import test uses it to show that a second import adds no rows.
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(
                "SELECT COUNT(*) FROM record_table WHERE hash_key IN ('AB12345678','CD87654321')", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void aCarrierAddedOnTheFormIsCheckedWithThePlatformAndShownInTheList() throws Exception {
        post("/einvoice/carriers", "cardType", "3J0002", "cardNo", "/ABC1234", "cardEncrypt", "1234");
        ActivityController<EInvoiceActivity> list = carrierList();
        AddCarrierActivity form = addOnTheForm(list.get(), "手機", "/ABC1234", "1234");
        await(form::isFinishing);
        // The card is only in the database once the platform has accepted the number and code.
        assertTrue(DatabaseManager.getInstance().hasCard("/ABC1234"));

        list.pause().resume();
        // Row 0 is the only carrier, since each test starts from a reset AppState.
        View row = row(list.get().findViewById(R.id.activity_einvoice_carrier_rv), 0);
        assertEquals("手機", text(row, R.id.item_carrier_card_name_tv));
        assertEquals("/ABC1234", text(row, R.id.item_carrier_card_no_tv));
    }

    @Test
    public void anInvalidCarrierIsRefusedByTheFormOrByThePlatformCheck() throws Exception {
        post("/einvoice/carriers", "cardType", "3J0002", "cardNo", "/ABC1234", "cardEncrypt", "1234");
        ActivityController<EInvoiceActivity> list = carrierList();

        // An empty number is refused on the form itself: the error shows on the number's
        // TextInputLayout and the form stays open.
        AddCarrierActivity empty = addOnTheForm(list.get(), "手機", "", "1234");
        assertEquals("卡片號碼不能空白",
                ((TextInputLayout) empty.findViewById(R.id.carrier_info_card_number_til)).getError().toString());
        assertFalse(empty.isFinishing());

        AddCarrierActivity unknown = addOnTheForm(list.get(), "手機", "/XYZ9999", "1234");
        // A number the server does not know is refused after the platform check, with a toast.
        await(() -> "載具號碼或驗證碼錯誤".equals(ShadowToast.getTextOfLatestToast()));
        AddCarrierActivity wrongCode = addOnTheForm(list.get(), "手機", "/ABC1234", "0000");
        // The wrong code for a registered number gives a second toast; neither form finishes and
        // neither number is stored.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(unknown.isFinishing() || wrongCode.isFinishing());
        assertFalse(DatabaseManager.getInstance().hasCard("/XYZ9999"));
        assertFalse(DatabaseManager.getInstance().hasCard("/ABC1234"));
    }

    @Test
    public void aCarrierIsEditedAndDeletedFromItsDetail() throws Exception {
        CarrierDetailActivity detail = carrierWithInvoices();
        // Before any edit, the detail's payment label shows the first payment name in the
        // database.
        assertEquals(DatabaseManager.getInstance().getAllPayments().getName(0),
                text(detail.getWindow().getDecorView(), R.id.activity_carrier_detail_payment_tv));
        detail.findViewById(R.id.activity_carrier_detail_edit_btn).performClick();
        Intent toEditor = started(detail, AddCarrierActivity.class);
        AddCarrierActivity editor = Robolectric.buildActivity(AddCarrierActivity.class, toEditor).setup().get();
        assertEquals("/ABC1234", ((EditText) editor.findViewById(R.id.carrier_info_card_number_et)).getText().toString());
        ((EditText) editor.findViewById(R.id.carrier_info_card_name_et)).setText("我的手機");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        // Passing the editor's result back to the detail is what makes the detail show the new
        // name without being rebuilt.
        shadowOf(detail).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("我的手機", text(detail.getWindow().getDecorView(), R.id.activity_carrier_detail_card_name_tv));

        shadowOf(detail).clickMenuItem(R.id.action_delete);
        // Delete first asks for confirmation: idling shows the dialog, and idling again after the
        // positive button lets the deletion finish and the activity close.
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        assertFalse(DatabaseManager.getInstance().hasCard("/ABC1234"));
    }

    @Test
    public void aCarriersInvoicesAreImportedAsRecordsOnceEach() throws Exception {
        CarrierDetailActivity detail = carrierWithInvoices();
        // The first import turns both invoices into records. The record is found by its invoice
        // number in hash_key; the invoice time 18:30:00 is stored as 1830, and the remark lists
        // the invoice number and then one line per item as name[NT$price] x quantity.
        importInvoices(detail, "匯入2筆發票");
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(
                "SELECT mount, date, record_time, receipt_num, remark FROM record_table WHERE hash_key = ?",
                new String[]{"CD87654321"});
        assertTrue(c.moveToFirst());
        assertEquals("320", c.getString(0));
        assertEquals(TODAY, c.getString(1));
        assertEquals("1830", c.getString(2));
        assertEquals("CD87654321", c.getString(3));
        assertEquals("發票號碼:CD87654321\n書[NT$300] x 1\n袋子[NT$10] x 2", c.getString(4));
        c.close();

        // A second import finds both numbers already stored and adds nothing, so the count stays
        // at two.
        importInvoices(detail, "匯入0筆發票");
        assertEquals(2, invoiceRecords());
    }

    @Test
    public void theWinningListCheckedAgainstStoredInvoicesShowsThePrize() throws Exception {
        importInvoices(carrierWithInvoices(), "匯入2筆發票");
        // The winning list is posted for the invoice period of the current date, which holds the
        // two invoices dated TODAY; the eight digits of AB12345678 equal the posted first-prize
        // number.
        InvoicePeriods.Period period = InvoicePeriods.of(Calendar.getInstance());
        post("/einvoice/winning", "invTerm", period.getKey(), "firstPrizeNo1", "12345678", "firstPrizeAmt", "200000");

        CheckWinningInvoiceService service = Robolectric.buildService(CheckWinningInvoiceService.class).create().get();
        // The service's handler is called directly, on the test thread. The summary notification
        // has id 2 and counts both stored invoices checked, one of them winning.
        service.onHandleIntent(new Intent());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(2) != null);
        Notification result = shadowOf(nm).getNotification(2);
        assertEquals("共對了2張發票，有1張發票中獎", shadowOf(result).getContentText().toString());

        CheckWinningInvActivity screen = Robolectric.buildActivity(CheckWinningInvActivity.class).setup().get();
        final View[] page = new View[1];
        // The screen keeps one fragment per period; the loop picks the page whose month and year
        // arguments match the current period, then waits until its first row carries the prize
        // label.
        await(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("month") == period.getMonth() && f.getArguments().getInt("year") == period.getYear()) {
                    page[0] = f.getView();
                }
            }
            View first = page[0] == null ? null : row(page[0], 0);
            return first != null && text(first, android.R.id.text2).startsWith("頭");
        });
        // Rows show "number  amount": the winning invoice is first, and the other invoice follows
        // with the no-win label.
        assertEquals("AB12345678  100", text(row(page[0], 0), android.R.id.text1));
        assertTrue(text(row(page[0], 1), android.R.id.text2).startsWith("無"));
    }

    @Test
    public void aCarriersWinningQueryKeepsNoListCacheWhenTheDownloadFails() throws Exception {
        CarrierDetailActivity detail = carrierWithInvoices();
        String term = InvoicePeriods.of(Calendar.getInstance()).getKey();
        // The special prize number equals the digits of CD87654321, so the query is expected to
        // return that invoice alone.
        post("/einvoice/winning", "invTerm", term, "spcPrizeNo", "87654321", "spcPrizeAmt", "2000000");
        shadowOf(detail).clickMenuItem(R.id.action_query_winning_invoice);
        CarrierWinningInvActivity query = Robolectric.buildActivity(CarrierWinningInvActivity.class,
                started(detail, CarrierWinningInvActivity.class)).setup().get();
        // The query screen opens with the carrier's number already filled in from the detail.
        assertEquals("/ABC1234", ((EditText) query.findViewById(R.id.carrier_info_card_number_et)).getText().toString());

        // With the server reporting an outage, the query shows one toast and writes no file named
        // after the period key under invoiceDir.
        post("/einvoice/outage", "down", "true");
        ShadowToast.reset();
        query.findViewById(R.id.activity_winning_lnv_confirm_btn).performClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(new File(MoneyUtils.invoiceDir, term).exists());

        // Once the outage is turned off, the same button loads one row of type, amount and number,
        // and the period's list is then cached as a file.
        post("/einvoice/outage", "down", "false");
        query.findViewById(R.id.activity_winning_lnv_confirm_btn).performClick();
        RecyclerView rv = query.findViewById(R.id.activity_winning_lnv_invoice_rv);
        await(() -> rv.getAdapter().getItemCount() == 1);
        View row = row(rv, 0);
        assertEquals("特", text(row, R.id.item_invoice_type_tv));
        assertEquals("2000000", text(row, R.id.item_invoice_amount_tv));
        assertEquals("CD87654321", text(row, R.id.item_invoice_number_tv));
        assertTrue(new File(MoneyUtils.invoiceDir, term).exists());
    }

    @Test
    public void aScannedInvoiceBecomesARecord() throws Exception {
        // The camera permission is granted first, so the capture screen can start its camera
        // source during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NewBarcodeCaptureActivity scanner = Robolectric.buildActivity(NewBarcodeCaptureActivity.class).setup().get();
        // Left code: number, ROC date, random code, sales and total (hex 0x96 = 150), buyer and
        // seller ids, the 24-character check, then the item area; the right code goes on with "**".
        String left = "EF13572468" + "1130305" + "1234" + "00000096" + "00000096" + "00000000" + "12345678"
                + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:3:3:1:牛奶:1:60";
        // Typing an invoice by hand pauses the camera only while that dialog is open.
        shadowOf(scanner).clickMenuItem(R.id.action_download_invoice);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // scan returns true when the left code is accepted; the right code, which starts with
        // "**", adds its items to the same invoice.
        assertTrue(CameraSource.scan(left));
        CameraSource.scan("**麵包:2:45");
        shadowOf(Looper.getMainLooper()).idle();
        // Once both codes are read, the record detail appears, with the total taken from the left
        // code.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.activity_new_barcode_capture_record_detail_ll).getVisibility());
        assertEquals("150", text(scanner.getWindow().getDecorView(), R.id.record_detail_amount_tv));

        // Saving stores one record, found by receipt number. Its date is the left code's ROC date
        // written as yyyyMMdd, and its remark lists the items from both codes in the order they
        // were scanned.
        scanner.findViewById(R.id.activity_new_barcode_capture_save_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(
                "SELECT mount, date, remark FROM record_table WHERE receipt_num = ?", new String[]{"EF13572468"});
        assertTrue(c.moveToFirst());
        assertEquals("150", c.getString(0));
        assertEquals("20240305", c.getString(1));
        assertEquals("發票號碼:EF13572468\n牛奶[NT$60] x 1\n麵包[NT$45] x 2", c.getString(2));
        c.close();
    }

    @Test
    public void aCarriersNewVerificationCodeIsSavedUnderTheSameNumber() throws Exception {
        CarrierDetailActivity detail = carrierWithInvoices();
        // The server now holds a new code for the same number, so the editor's save passes the
        // platform check only with that code.
        post("/einvoice/carriers", "cardType", "3J0002", "cardNo", "/ABC1234", "cardEncrypt", "5678");
        detail.findViewById(R.id.activity_carrier_detail_edit_btn).performClick();
        AddCarrierActivity editor = Robolectric.buildActivity(AddCarrierActivity.class,
                started(detail, AddCarrierActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.carrier_info_encrypt_et)).setText("5678");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        await(editor::isFinishing);
        // Exactly one card remains, carrying the new code, so editing updates the existing card
        // rather than adding a second one.
        Card[] cards = DatabaseManager.getInstance().listAllCards();
        assertEquals(1, cards.length);
        assertEquals("5678", cards[0].cardEncrypt);
    }
}
