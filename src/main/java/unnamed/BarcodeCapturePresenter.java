/*
 * Collects the one or two QR texts of a Taiwan e-invoice, turns them into a Record, and shows it
 * for editing until save stores it and restarts scanning. Detector threads call onBarcode, which
 * reposts to the main looper, so each text updates leftCode, rightCode and record there, one at a
 * time. showScannedRecord parses the left code and builds the remark. showRecord, which
 * submitInvoice also uses for typed-in invoices, fills a record from the template or from database
 * defaults. A non-null record blocks further codes until save clears it, and release shuts down
 * the speech engine.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

/**
 * Drives the invoice scanner. A Taiwan e-invoice carries two QR codes: the left one holds number
 * [0,10), ROC date [10,17), total in hex [29,37) and, from 89, the first items; the right one
 * starts with "**" and holds more items. Items are name:quantity:price. Once the codes the scan
 * mode needs are in (mode 1: left only), the record is shown for editing and saving.
 */
public class BarcodeCapturePresenter {
    private final Context context;
    private final Record template;
    private final BarcodeCaptureView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextToSpeech speech;
    /**
     * A value of 1 needs only the left code; any other value also waits for the right code.
     */
    private int scanMode;
    private boolean speakEnabled;
    private boolean vibrateEnabled;
    /**
     * The first accepted left code; later left codes are ignored until save, setScanMode or a
     * parse failure clears it.
     */
    private String leftCode;
    /**
     * The first accepted right code, kept until save or setScanMode clears it.
     */
    private String rightCode;
    /**
     * The record on screen; while it is non-null, onBarcode drops every text.
     */
    private Record record;

    /**
     * template, when given, supplies the category and account of every scanned record.
     */
    public BarcodeCapturePresenter(Context context, int scanMode, Record template, BarcodeCaptureView view) {
        this.context = context;
        this.scanMode = scanMode;
        this.template = template;
        this.view = view;
        speech = new TextToSpeech(context, null);
    }

    public void setSpeakEnabled(boolean enabled) {
        speakEnabled = enabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    /**
     * Drops the codes already collected, so the new mode starts from nothing; a record already on
     * screen stays.
     */
    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
        leftCode = null;
        rightCode = null;
    }

    /**
     * One decoded QR text, from the detector's thread.
     */
    public void onBarcode(final String text) {
        // Runs on the main looper, so the code fields are read and written there, one text at a
        // time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (record != null || text == null) {
                    return;
                }
                // The right code is recognised by its "**" prefix; a second right code while one
                // is held is ignored.
                if (text.startsWith("**")) {
                    if (rightCode == null) {
                        rightCode = text;
                        view.showRightQrCode();
                    }
                } else if (text.length() >= 77 && leftCode == null) {
                    // A left code must be at least 77 characters, enough for the fixed fields up
                    // to index 37; shorter texts without the prefix are dropped.
                    leftCode = text;
                    view.showLeftQrCode();
                }
                // Mode 1 finishes on the left code alone; other modes wait for both codes, in
                // whichever order they arrive.
                if (leftCode != null && (scanMode == 1 || rightCode != null)) {
                    showScannedRecord();
                }
            }
        });
    }

    private void showScannedRecord() {
        String amount;
        String date;
        try {
            // Seven digits from index 10 plus 19110000 add 1911 to the leading year digits, giving
            // a Gregorian yyyyMMdd value as a string.
            date = String.valueOf(Integer.parseInt(leftCode.substring(10, 17)) + 19110000);
            // Eight hex digits from index 29, so for example "000001F4" gives "500".
            amount = String.valueOf(Integer.parseInt(leftCode.substring(29, 37), 16));
        } catch (RuntimeException e) {
            // A non-numeric field throws NumberFormatException; only the left code is dropped, so
            // the next left code is tried against any right code already held.
            leftCode = null;
            view.hideQrCodes();
            view.showProgressDialog("發票格式錯誤");
            return;
        }
        String number = leftCode.substring(0, 10);
        StringBuilder remark = new StringBuilder("發票號碼:" + number);
        // Item text starts at index 89; its first three colon-separated pieces are skipped, and
        // the items follow in threes.
        if (leftCode.length() > 89) {
            appendItems(remark, leftCode.substring(89).split(":"), 3);
        }
        if (rightCode != null) {
            // The "**" prefix is cut off, and items start at the first piece.
            appendItems(remark, rightCode.substring(2).split(":"), 0);
        }
        showRecord(number, date, amount, remark.toString());
        // Vibrates for 200 ms.
        if (vibrateEnabled) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        }
        if (speakEnabled) {
            // Speaks the amount with a currency suffix, flushing anything still queued; the
            // invoice number serves as the utterance id.
            speech.speak(amount + "元", TextToSpeech.QUEUE_FLUSH, null, number);
        }
    }

    /**
     * Each full triple becomes a line "name[NT$price] x quantity", and a trailing group of fewer
     * than three pieces is dropped; for example, pieces {"tea","2","30"} from start 0 append
     * "\ntea[NT$30] x 2".
     */
    private static void appendItems(StringBuilder remark, String[] pieces, int start) {
        for (int i = start; i + 2 < pieces.length; i += 3) {
            remark.append('\n').append(pieces[i]).append("[NT$").append(pieces[i + 2]).append("] x ").append(pieces[i + 1]);
        }
    }

    /**
     * An invoice typed into the invoice dialog; the amount is left for the user.
     */
    public void submitInvoice(String prefix, String postfix, String date, String sellerBan) {
        // The number is prefix plus postfix, the amount is "0", and the remark also carries the
        // seller's id.
        showRecord(prefix + postfix, date, "0", "發票號碼:" + prefix + postfix + "\n賣方統編:" + sellerBan);
    }

    private void showRecord(String number, String date, String amount, String remark) {
        if (template != null) {
            // The template is cloned, so its category and account carry over while the fields set
            // below overwrite the clone's own.
            record = (Record) template.clone();
        } else {
            // Without a template, the record takes the first category of getCategories(20), that
            // category's first subcategory and the first payment; an empty array here throws
            // ArrayIndexOutOfBoundsException.
            DatabaseManager db = DatabaseManager.getInstance();
            InvoiceRecord category = db.getCategories(20)[0];
            InvoiceRecord subcategory = db.getSubcategories(category.getSerial())[0];
            InvoiceTable payments = db.getAllPayments();
            record = new Record(0, amount, category.getTitle(), subcategory.getTitle(), date, "",
                    payments.getName(0), remark, "TWD", amount, number, 0, 0, "", "", 20,
                    subcategory.getDescription(), number, 0);
            record.setCategoryId(category.getSerial());
            record.setSubcategoryId(subcategory.getSerial());
            record.setOutPaymentId(payments.getSerial(0));
        }
        // These are set on both branches, so a clone never keeps the template's amount, date,
        // remark or number.
        record.setAmount(amount);
        record.setAmountToMain(amount);
        record.setDate(date);
        record.setRemark(remark);
        record.setReceiptNum(number);
        record.setInPaymentNote(number);
        // Scanning stops while the record is shown; save starts it again.
        view.stopScanner();
        view.setRecord(record);
        view.showRecordDetail();
    }

    /**
     * Saves the shown record and goes back to scanning.
     */
    public void save() {
        // There is nothing to save when no record is shown, for example on a second tap after
        // saving.
        if (record == null) {
            return;
        }
        DatabaseManager.getInstance().saveRecord(record);
        // Clearing the record and both codes lets onBarcode accept a new invoice once the scanner
        // restarts.
        record = null;
        leftCode = null;
        rightCode = null;
        view.showProgressDialog("已儲存");
        view.hideRecordDetail();
        view.hideQrCodes();
        view.startScanner();
    }

    public void release() {
        speech.shutdown();
    }
}
