/*
 * Reads the two QR codes of an invoice with the device camera and returns the invoice number,
 * date, amount and item list to the calling activity. onCreate restores or resets the scan state,
 * and onResume opens the camera and registers for surface events. surfaceChanged configures the
 * camera and starts the preview, a per-frame callback and a repeating autofocus loop. Each preview
 * frame is cropped to the on-screen scan area and decoded with ZBar. Each decoded text goes to
 * handleScannedCode, which sends "**"-prefixed codes to the item parser and long codes to the
 * header parser. When both halves are accepted, preview stops and the result is set; onPause
 * releases the camera.
 */
package com.jaldavel.android.addnewrecord;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.android.R;
import com.jaldavel.entity.InvoiceItem;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.Toaster;

public class QrcodeActivity extends AppCompatActivity implements
        SurfaceHolder.Callback {
    /**
     * Set by initCamera or surfaceChanged and nulled by releaseCamera; null means no usable
     * camera, which startScanning and surfaceChanged check before use.
     */
    private Camera camera;
    private SurfaceView surfaceView;
    private Handler handler;
    private Menu menu;

    private ImageView leftQrcodeView;
    private ImageView rightQrcodeView;
    private ImageView scanAreaView;
    private TextView scanTextView;

    private Button scanButton;
    private Camera.PreviewCallback previewCallback;
    private ImageScanner imageScanner;
    /**
     * Gates autoFocusRunnable so the focus loop stops once preview is stopped or the camera
     * released.
     */
    private boolean previewEnabled = true;
    /**
     * Tracks surfaceCreated and surfaceDestroyed so onResume can restart preview on a surface that
     * already exists.
     */
    private boolean surfaceReady = false;
    /**
     * Each half of the invoice is accepted at most once per scan; startScanning clears both flags,
     * and both being true ends the scan.
     */
    private boolean leftScanOk = false;
    private boolean rightScanOk = false;
    /**
     * 0 is auto focus, 1 is continuous picture and 2 is macro; cycleFocusMode keeps it in the
     * range 0 to focusModeCount - 1.
     */
    private int focusMode = 0;

    private final int focusModeCount = 3;
    private String invoiceNumber;
    private String invoiceDate;
    private String invoiceAmount;
    /**
     * Raw decoded strings for on-screen display, with the header code placed before the item code.
     */
    private String resultString = "";
    /**
     * Collects items from both codes; it is cleared on a fresh start and on startScanning, and
     * saved across recreation.
     */
    private ArrayList<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
    AdManager adManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the stored preference, so a recreated activity resumes a partial
        // scan.
        if(savedInstanceState != null) {
            focusMode = savedInstanceState.getInt("FOCUS_MODE_KEY");
            leftScanOk = savedInstanceState.getBoolean("LEFT_SCAN_OK_KEY");
            rightScanOk = savedInstanceState.getBoolean("RIGHT_SCAN_OK_KEY");
            resultString = savedInstanceState.getString("RESULT_STR_KEY");
            invoiceItems = savedInstanceState.getParcelableArrayList("ITEMS_KEY");
        } else {
            focusMode = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("FOCUS_MODE_KEY", 0);
            leftScanOk = false;
            rightScanOk = false;
            resultString = "";
            invoiceItems.clear();
        }

        setContentView(R.layout.qrcode);

        // Views are bound first because the later steps and callbacks read these fields.
        bindViews();
        // 顯示掃描提示（自動對焦模式）
        AppUtils.showUsageTip(this, AppUtils.UsageTip.TIP_AUTO_FOCUS_MODE);
        setupActionBar();
        initScanController();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putInt("FOCUS_MODE_KEY", focusMode);
        outState.putBoolean("LEFT_SCAN_OK_KEY", leftScanOk);
        outState.putBoolean("RIGHT_SCAN_OK_KEY", rightScanOk);
        outState.putString("RESULT_STR_KEY", resultString);
        outState.putParcelableArrayList("ITEMS_KEY", invoiceItems);
    }

    /**
     * 綁定畫面元件
     */
    private void bindViews() {
        leftQrcodeView = (ImageView) findViewById(R.id.left_qrcode);
        rightQrcodeView = (ImageView) findViewById(R.id.right_qrcode);
        scanAreaView = (ImageView) findViewById(R.id.scanArea);
        scanTextView = (TextView) findViewById(R.id.scanText);
        scanButton = (Button) findViewById(R.id.scanButton);
    }

    /**
     * 設定上方Action bar
     */
    private void setupActionBar() {
        MoneyUtils.applyActionBarColor(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(R.string.scan_qrcode);
        actionBar.setIcon(R.drawable.qrcode);
    }

    private String getFocusModeTitle() {
        // The mode is shown one-based, so focusMode 2 displays as "... 3".
        String title = getResources().getString(R.string.auto_focue_mode) + " " + (focusMode + 1);

        return title;
    }

    private void cycleFocusMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Cycles 0, 1, 2 and back to 0, and persists the mode so a fresh launch starts in it.
        focusMode = (focusMode + 1) % focusModeCount;
        prefs.edit().putInt("FOCUS_MODE_KEY", focusMode).commit();

        String title = getFocusModeTitle();
        menu.findItem(R.id.action_auto_focus_mode).setTitle(title);
        Toaster.showToast(title, this);

        // Restarting the scan also clears both halves and the items, so a partial scan is
        // discarded when the mode changes.
        startScanning();

    }

    private void initCamera() {
        handler = new Handler();

        camera = openCamera();

        // Without a camera, scanning is disabled and a not-supported message replaces the status
        // text.
        if (camera == null) {
            previewEnabled = false;
            scanButton.setVisibility(View.GONE);
            scanTextView.setText(R.string.not_support_function);
        } else {
            previewEnabled = true;
            imageScanner = new ImageScanner();
            surfaceView = (SurfaceView) findViewById(R.id.cameraSurfaceView);
            surfaceView.getHolder().addCallback(this);
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // 非除錯模式時隱藏 Scan 按鈕與文字
            if (!MoneyUtils.isDebuggable(this)) {
                scanButton.setVisibility(View.GONE);
                scanTextView.setVisibility(View.GONE);
            }
            initPreviewCallback();

            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScanning();
                }
            });
        }
    }

    private void startScanning() {
        if (camera == null) {
            return;
        }

        // Previous items are dropped so that a rescan never mixes results from two invoices.
        invoiceItems.clear();
        scanTextView.setText("Scanning...");
        initPreviewCallback();
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
        previewEnabled = true;

        try {
            // Any exception from autoFocus is ignored, so scanning continues without the focus
            // loop.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception ex) {

        }

        leftScanOk = false;
        rightScanOk = false;
        resultString = "";
        updateScanIndicators();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(null != adManager)
            adManager.pause();

        // The camera is released on every pause and reopened by initCamera in onResume.
        releaseCamera();
    }

    public Camera openCamera() {
        Camera c = null;

        try {
            // Camera.open returns null when the device has no back-facing camera, and any
            // exception, such as the camera being in use, is swallowed, so callers see null in
            // both cases.
            c = Camera.open();
        } catch (Exception ex) {
        }

        return c;
    }

    private void releaseCamera() {
        if (camera != null) {
            // previewEnabled is cleared and the pending runnable removed so that autofocus is
            // never called on the released camera.
            previewEnabled = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            handler.removeCallbacks(autoFocusRunnable);
        }
    }

    private void initPreviewCallback() {
        previewCallback = new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, final Camera cam) {
                Camera.Parameters parameters = cam.getParameters();
                Size size = parameters.getPreviewSize();

                try {
                    // The focus mode is reapplied on every frame from focusMode, so a changed mode
                    // takes effect through the setParameters call below.
                    if (focusMode == 0) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    } else if (focusMode == 1) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    }
                } catch (Exception ex) {
                }

                // Y800 is 8-bit greyscale; the default NV21 preview buffer begins with its
                // luminance plane, which is the part read at this size.
                Image image = new Image(size.width, size.height, "Y800");

                int width = scanAreaView.getWidth();
                int height = scanAreaView.getHeight();
                // The crop is centred in the preview frame. For example, a 1280x720 preview with a
                // 600x400 scan area gives x = 340 and y = 160.
                int x = (size.width - width) / 2;
                int y = (size.height - height) / 2;

                image.setCrop(x, y, width, height);
                image.setData(data);

                // The preview size is reset to the first supported size on every frame, matching
                // what surfaceChanged chose.
                List<Size> sizes = parameters.getSupportedPreviewSizes();
                Size sz = sizes.get(0);
                parameters.setPreviewSize(sz.width, sz.height);
                try {
                    cam.setParameters(parameters);
                } catch (Exception ex) {

                }

                int result = imageScanner.scanImage(image);

                // scanImage returns the number of symbols found; each symbol's text is handled in
                // turn.
                if (result != 0) {
                    SymbolSet symbols = imageScanner.getResults();

                    for (Symbol s : symbols) {
                        String value = s.getData();
                        handleScannedCode(value);
                    }
                }
            }
        };
    }

    /**
     * 解析發票字串左邊，回傳是否成功
     */
    private boolean parseInvoiceHeader(String value) {
        // Starts true, and becomes false only if an exception is thrown, for example by a string
        // that is too short or a non-numeric field.
        boolean result = true;

        try {
            // Fixed positions: characters 0 to 9 hold the invoice id, 10 to 16 the date and 29 to
            // 36 the amount in hexadecimal. For example, date "1050312" plus 19110000 gives
            // "20160312", and amount "00000064" gives "100".
            String invoiceId = value.substring(0, 10);
            String invoiceDate = value.substring(10, 17);
            String invoiceAmount = value.substring(29, 37);

            invoiceNumber = invoiceId;
            //發票日期顯示數字用西元年，但 QR Code 內容用民國年，所以需把發票日期轉換。
            this.invoiceDate = String.valueOf(Integer.parseInt(invoiceDate) + 19110000);
            this.invoiceAmount = String.valueOf(Integer.parseInt(invoiceAmount, 16));

            // 解析發票item
            if (value.length() > 89) {
                result = parseInvoiceItems(value.substring(89, value.length()), true);
            }
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * 解析invoice items（右方）
     */
    private boolean parseInvoiceItems(String value, boolean removeFirst) {
        // 切割item字串
        String[] items = value.split(":");

        // 確保是3的倍數
        int count = items.length / 3 * 3;

        if (count >= 3) {
            // 解析
            for (int i = removeFirst ? 3 : 0; i < count; i++) {
                try {
                    // 項目
                    String itemName = AppUtils.normalizeText(items[i]);
                    i++;

                    // 名稱可能由多個片段組成，直到遇到數字為止
                    while (true) {
                        String nextItem = AppUtils.normalizeText(items[i]);

                        if (AppUtils.isNumeric(nextItem)) {
                            double price = MoneyUtils.parseDoubleSafe(nextItem);
                            i++;
                            double count1 = MoneyUtils.parseDoubleSafe(AppUtils.normalizeText(items[i]));

                            InvoiceItem item = new InvoiceItem(itemName, count1, price);
                            invoiceItems.add(item);
                            break;
                        }

                        itemName += " " + nextItem;
                        i++;
                    }
                } catch (Exception ex) {

                }
            }
        }

        // The return value is true whenever the method returns, whether or not any item was found.
        return true;

    }

    /**
     * 解析發票字串右邊，回傳是否成功
     */
    private boolean parseSecondaryCode(String value) {
        boolean result = false;

        try {
            // Drops the two-character "**" prefix that handleScannedCode routed on; the result is
            // false only if an exception is thrown.
            value = value.substring(2, value.length());
            result = parseInvoiceItems(value, false);
        } catch (Exception ex) {

        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Google Analytics
        EasyTracker.getInstance(this).activityStart(this);
        AppUtils.trackEvent(this, MoneyUtils.startAction, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Google Analytics
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(null != adManager)
            adManager.resume();

        // The camera is reopened on every resume, paired with releaseCamera in onPause.
        initCamera();

        if (camera != null && surfaceReady) {
            // The width, height and format arguments are ignored by surfaceChanged, so zeros only
            // trigger the camera setup.
            surfaceChanged(surfaceView.getHolder(), 0, 0, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qrcode, menu);

        // Kept so cycleFocusMode can retitle the menu item later.
        this.menu = menu;

        String title = getFocusModeTitle();
        menu.findItem(R.id.action_auto_focus_mode).setTitle(title);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_auto_focus_mode:
                AppUtils.trackEvent(this, MoneyUtils.pressAction, "focusMode");
                cycleFocusMode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateScanIndicators() {
        if (leftScanOk) {
            leftQrcodeView.setImageResource(R.drawable.qrcode_ok);
        } else {
            leftQrcodeView.setImageResource(R.drawable.qrcode_grey);
        }

        if (rightScanOk) {
            rightQrcodeView.setImageResource(R.drawable.qrcode_ok);
        } else {
            rightQrcodeView.setImageResource(R.drawable.qrcode_grey);
        }
    }

    /**
     * 自動對焦 Callback
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Together with autoFocusRunnable this forms a loop: 1000 ms after each focus
            // completes, focus is triggered again while previewEnabled holds.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    private Runnable autoFocusRunnable = new Runnable() {
        public void run() {
            if (previewEnabled)
                camera.autoFocus(autoFocusCallback);
        }
    };

    void handleScannedCode(String value) {
        // 右邊Item code
        if (value.startsWith("**")) {
            if (rightScanOk == false) {
                boolean ok = parseSecondaryCode(value);

                if (ok) {
                    rightScanOk = true;
                    updateScanIndicators();
                    resultString = resultString + "   " + value;
                    scanTextView.setText(resultString);
                } else {
                    showFormatError();
                }
            }
        }
        // 左邊Item code
        else if (value.length() >= 77) {
            if (leftScanOk == false) {
                boolean ok = parseInvoiceHeader(value);

                if (ok) {
                    leftScanOk = true;
                    updateScanIndicators();
                    // The header text is placed before any item text already shown.
                    resultString = value + "   " + resultString;
                    scanTextView.setText(resultString);
                } else {
                    showFormatError();
                }
            }
        }

        // The scan ends only once both halves have been accepted, in either order.
        if (rightScanOk && leftScanOk) {
            previewEnabled = false;
            camera.setPreviewCallback(null);
            camera.stopPreview();
            returnResult();
        }
    }

    /**
     * 回傳Scan結果到 Parent
     */
    private void returnResult() {
        Intent intent = new Intent();
        // The calling activity reads the result under these extra keys.
        intent.putExtra("invoice_num", invoiceNumber);
        intent.putExtra("invoice_date", invoiceDate);
        intent.putExtra("invoice_amount", invoiceAmount);

        Bundle args = new Bundle();
        args.putParcelableArrayList("invoice_items", invoiceItems);
        intent.putExtras(args);

        setResult(RESULT_OK, intent);

        // 非除錯模式時直接結束
        if (false == MoneyUtils.isDebuggable(this)) {
            finish();
        }
    }

    /**
     * 顯示解析錯誤訊息
     */
    private void showFormatError() {
        // Preview stops before the dialog, and its button closes the activity without calling
        // setResult.
        previewEnabled = false;
        camera.setPreviewCallback(null);
        camera.stopPreview();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        AppUtils.showMessageDialog(this, getResources().getText(R.string.scan_qrcode) + "", "QR Code" + getResources().getText(R.string.format_error), listener);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if (camera == null) {
            camera = openCamera();

            if (camera == null) {
                previewEnabled = false;
                scanButton.setVisibility(View.GONE);
                scanTextView.setText(R.string.not_support_function);
                return;
            }
        }

        // Portrait orientation rotates the preview by 90 degrees to match the screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.setDisplayOrientation(90);
        } else {
            camera.setDisplayOrientation(0);
        }

        Parameters parameters = camera.getParameters();

        List<Size> previewSizes = parameters.getSupportedPreviewSizes();
        List<Size> imageSizes = parameters.getSupportedPictureSizes();
        // The first entry of each supported-size list is used, and the order of these lists
        // depends on the device.
        parameters.setPictureSize(imageSizes.get(0).width,
                imageSizes.get(0).height);
        parameters.setPreviewSize(previewSizes.get(0).width,
                previewSizes.get(0).height);
        parameters.setJpegQuality(100);

        if (focusMode == 0) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusMode == 1) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        }

        List<Size> sizes = parameters.getSupportedPreviewSizes();
        Size sz = sizes.get(0);
        parameters.setPreviewSize(sz.width, sz.height);

        camera.setParameters(parameters);

        try {
            // The display surface is attached before startPreview, then the frame callback and the
            // focus loop start.
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            camera.setPreviewCallback(previewCallback);
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 處理廣告事項
     */
    @Override
    protected void onDestroy() {
        if(null != adManager)
            adManager.destroy();

        super.onDestroy();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    static {
        // Loads the native iconv library when the class is first initialized, before any scanner
        // is created.
        System.loadLibrary("iconv");
    }

    void initScanController() {
        // Creates the banner that onPause, onResume and onDestroy later drive; it runs at the end
        // of onCreate.
        adManager = new AdManager(this);
        adManager.createBanner();
    }
}
