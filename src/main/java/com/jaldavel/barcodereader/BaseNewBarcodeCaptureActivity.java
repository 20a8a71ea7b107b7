/*
 * Drives a barcode-scanning screen. It reads the scan mode and the speak and vibrate switches from
 * the activity's private preferences and builds a presenter with them. It then wires a barcode
 * detector whose results pass through a multi-processor into that presenter. The view-interface
 * methods below let the presenter show QR markers, a loading indicator, a toast message and the
 * record detail, and start or stop the scanner. Lifecycle callbacks start and stop the camera
 * source, which is built only once camera permission is held. Subclasses supply the pickers and
 * the remark editor that the record-detail rows open.
 */
package com.jaldavel.barcodereader;

import com.jaldavel.android.R;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.material.snackbar.Snackbar;
import com.jaldavel.android.BaseActivity;
import com.jaldavel.barcodereader.ui.camera.CameraSourcePreview;
import com.jaldavel.barcodereader.ui.camera.GraphicOverlay;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import unnamed.BarcodeCapturePresenter;
import unnamed.BarcodeCaptureView;
import unnamed.BarcodeDetector;
import unnamed.BarcodeProcessor;
import unnamed.CameraSource;
import unnamed.InvoiceDialog;
import unnamed.Record;
import unnamed.Toaster;

public abstract class BaseNewBarcodeCaptureActivity extends BaseActivity implements BarcodeCaptureView {

    protected CameraSourcePreview cameraPreview;
    private GraphicOverlay<Object> graphicOverlay;
    private CameraSource cameraSource;
    /**
     * Torch state. Unlike speak and vibrate it is not read from preferences, so it starts off on
     * every creation.
     */
    private boolean flashOn;
    /**
     * Defaults used only when no preference is stored yet; onCreate overwrites both from the saved
     * values.
     */
    private boolean speakOn = true;
    private boolean vibrateOn = true;
    /**
     * 1 means the left QR code only (scan_left_tv) and 0 means both (scan_all_tv); the value is
     * persisted under SCAN_MODE.
     */
    private int scanMode;
    private View scanModeLayout;
    private BarcodeCapturePresenter presenter;
    /**
     * Handed to the presenter in onCreate as whatever it holds at that moment. Later assignments
     * through setRecord only refresh the views here.
     */
    protected Record record;
    private View recordDetailLayout;
    /**
     * Created lazily on the first invoice menu action and reused afterwards.
     */
    private InvoiceDialog invoiceDialog;
    /**
     * A long toast used to show progress messages, kept so the previous one can be cancelled
     * before the next appears.
     */
    private Toast loadingDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // getPreferences names its file after the concrete subclass, so each subclass keeps its
        // own scan mode, speak, vibrate and tip settings.
        scanMode = getPreferences(Context.MODE_PRIVATE).getInt("SCAN_MODE", 0);
        speakOn = getPreferences(Context.MODE_PRIVATE).getBoolean("SPEAK", speakOn);
        vibrateOn = getPreferences(Context.MODE_PRIVATE).getBoolean("VIBRATE", vibrateOn);

        setContentView(R.layout.activity_new_barcode_capture);

        cameraPreview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        scanModeLayout = findViewById(R.id.scan_mode_ll);
        recordDetailLayout = findViewById(R.id.activity_new_barcode_capture_record_detail_ll);
        // The presenter must exist before startCamera runs, because the BarcodeProcessor built
        // there receives this presenter.
        presenter = new BarcodeCapturePresenter(this, scanMode, record, this);
        presenter.setSpeakEnabled(speakOn);
        presenter.setVibrateEnabled(vibrateOn);

        // Without permission no camera source is built here. onRequestPermissionsResult builds it
        // after a grant.
        if (hasCameraPermission()) {
            startCamera(true, flashOn);
        } else {
            requestCameraPermission();
        }

        TextView scanModeTv = (TextView) findViewById(R.id.scan_mode_tv);
        scanModeTv.setText(getScanModeText());
        scanModeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the scan-mode chooser; applyScanMode or an unhandled touch hides it again.
                findViewById(R.id.scan_mode_ll).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.scan_left_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanMode = 1;
                applyScanMode();
            }
        });

        findViewById(R.id.scan_all_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanMode = 0;
                applyScanMode();
            }
        });

        findViewById(R.id.activity_new_barcode_capture_save_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.save();
            }
        });

        findViewById(R.id.activity_new_barcode_capture_category_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategoryPicker();
            }
        });

        findViewById(R.id.activity_new_barcode_capture_account_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccountPicker();
            }
        });

        findViewById(R.id.activity_new_barcode_capture_project_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProjectPicker();
            }
        });

        findViewById(R.id.activity_new_barcode_capture_payee_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPayeePicker();
            }
        });

        findViewById(R.id.activity_new_barcode_capture_remark_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRemarkEditor();
            }
        });

        showQrCodeTip();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public abstract void openCategoryPicker();

    public abstract void openAccountPicker();

    public abstract void openProjectPicker();

    public abstract void openPayeePicker();

    public abstract void openRemarkEditor();

    private void showQrCodeTip() {
        // An intent flagged as a restart skips the tip entirely.
        if (getIntent().getBooleanExtra("EXTRA_BOOLEAN_RESTART", false)) {
            return;
        }

        final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        // The tip keeps appearing until the negative button stores false. The positive button or
        // cancelling leaves the flag true.
        if (sharedPreferences.getBoolean("KEY_QR_CODE_TIP", true)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.usageTip_title)
                    .setNegativeButton(R.string.usageTip_negative_btn_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sharedPreferences.edit().putBoolean("KEY_QR_CODE_TIP", false).commit();
                        }
                    })
                    .setPositiveButton(R.string.usageTip_positive_btn_text, null)
                    .setMessage(R.string.qr_code_tip_msg)
                    .setCancelable(true)
                    .show();
        }
    }

    private void showInvoiceDialog() {
        if (invoiceDialog == null) {
            // The listener pauses the preview while the dialog is up and restarts it on dismissal.
            // A selection restarts the camera before passing the four invoice fields to the
            // presenter.
            invoiceDialog = new InvoiceDialog(this, new InvoiceDialog.Listener() {
                @Override
                public void onInvoiceSelected(String prefix, String postfix, String date, String sellerBan) {
                    startCameraSource();
                    presenter.submitInvoice(prefix, postfix, date, sellerBan);
                }

                @Override
                public void onDialogShown() {
                    stopCameraPreview();
                }

                @Override
                public void onDialogDismissed() {
                    startCameraSource();
                }
            });
        }
        invoiceDialog.show();
    }

    /**
     * Order: the presenter gets the new mode first, then it is committed to preferences. The label
     * is refreshed, the chooser hidden, and any QR markers shown under the old mode cleared.
     */
    private void applyScanMode() {
        presenter.setScanMode(scanMode);
        getPreferences(Context.MODE_PRIVATE).edit().putInt("SCAN_MODE", scanMode).commit();
        ((TextView) findViewById(R.id.scan_mode_tv)).setText(getScanModeText());
        findViewById(R.id.scan_mode_ll).setVisibility(View.GONE);
        hideQrCodes();
    }

    private String getScanModeText() {
        // Any value other than 1 gets the both-sides label, so 0 and unexpected stored values read
        // the same.
        return scanMode == 1 ? "掃描左邊QRCode" : "掃描兩邊QRCode";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_bar_code_capture, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem toggleFlash = menu.findItem(R.id.action_flash);
        // Re-run after each invalidateOptionsMenu call in onOptionsItemSelected, so icon and
        // titles follow the toggled fields.
        toggleFlash.setIcon(flashOn ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);

        MenuItem toggleSpeak = menu.findItem(R.id.action_speak);
        toggleSpeak.setTitle(speakOn ? "關閉語音" : "開啟語音");

        MenuItem toggleVibrate = menu.findItem(R.id.action_vibrate);
        toggleVibrate.setTitle(vibrateOn ? "關閉震動" : "開啟震動");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_flash) {
            // The flag flips even when no camera source exists yet. startCamera later receives
            // flashOn, so the choice still applies once the source is built.
            flashOn = !flashOn;
            invalidateOptionsMenu();
            String flashMode = flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (cameraSource != null) {
                cameraSource.setFlashMode(flashMode);
            }
            return true;
        }

        if (id == R.id.action_speak) {
            speakOn = !speakOn;
            if (speakOn) {
                Toaster.showToast("語音功能已開啟", this);
            } else {
                Toaster.showToast("語音功能已關閉", this);
            }
            // Speak and vibrate are persisted with a synchronous commit; the flash toggle is not
            // persisted.
            getPreferences(Context.MODE_PRIVATE).edit().putBoolean("SPEAK", speakOn).commit();
            presenter.setSpeakEnabled(speakOn);
            invalidateOptionsMenu();
            return true;
        }

        if (id == R.id.action_vibrate) {
            vibrateOn = !vibrateOn;
            if (vibrateOn) {
                Toaster.showToast("震動功能已開啟", this);
            } else {
                Toaster.showToast("震動功能已關閉", this);
            }
            presenter.setVibrateEnabled(vibrateOn);
            getPreferences(Context.MODE_PRIVATE).edit().putBoolean("VIBRATE", vibrateOn).commit();
            invalidateOptionsMenu();
            return true;
        }

        if (id == R.id.action_download_invoice) {
            showInvoiceDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the camera permission, showing a snackbar with the rationale first
     * when one should be shown.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Request code 2 is the one onRequestPermissionsResult matches; other codes go to the
            // superclass.
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }

        // Captured because inside the anonymous listener `this` refers to the listener, not the
        // activity.
        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, 2);
            }
        };

        // An indefinite snackbar stays until its action is tapped, which issues the same request.
        Snackbar.make(findViewById(R.id.snack_bar_view), "AndroMoney需要相機權限才能掃描發票", Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.OK, listener)
                .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // onTouchEvent only receives touches no child view consumed, so tapping outside the
        // chooser closes it.
        if (scanModeLayout.isShown()) {
            scanModeLayout.setVisibility(View.GONE);
        }
        return super.onTouchEvent(e);
    }

    private void startCamera(boolean autoFocus, boolean useFlash) {
        BarcodeDetector barcodeDetector = new BarcodeDetector();
        BarcodeProcessor barcodeProcessor = new BarcodeProcessor(presenter);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeProcessor).build());

        // Detection results are passed through a multi-processor to the presenter.
        // The camera source uses the back camera with a 1600x1024 preview at 15 fps.

        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // Only torch or null is passed here. The menu toggle later switches between torch and off
        // through setFlashMode.
        cameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Safe to call before permission is granted, since startCameraSource returns early in that
        // case.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopCameraPreview();
    }

    protected void stopCameraPreview() {
        if (cameraPreview != null) {
            cameraPreview.a();
        }
    }

    /**
     * Releases the presenter and the resources associated with the camera preview.
     */
    @Override
    public void onDestroy() {
        // The presenter is released before the superclass teardown, and the preview is handled
        // after it.
        if (presenter != null) {
            presenter.release();
        }
        super.onDestroy();
        if (cameraPreview != null) {
            cameraPreview.d();
        }
    }

    /**
     * Callback for the result from requesting the camera permission. An empty result
     * array is treated as a denial.
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // we have permission, so create the camerasource
            startCamera(true, flashOn);
            return;
        }

        // A denial goes back through requestCameraPermission only while the system says a
        // rationale is due, so the rationale snackbar appears then.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            requestCameraPermission();
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    protected void startCameraSource() throws SecurityException {
        // Returns silently without permission, so onResume does nothing until a grant.
        if (!hasCameraPermission()) {
            return;
        }
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // A Play services problem only shows the resolution dialog, with request code 9000 (9001
        // is the subclass's category picker).
        // Starting the camera is still attempted below.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9000);
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                // On an IOException the source is released and set to null. Later calls then skip
                // starting until startCamera builds a new one.
                cameraPreview.a(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void showLeftQrCode() {
        ImageView img = findViewById(R.id.left_qrcode);
        img.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRightQrCode() {
        ImageView img = findViewById(R.id.right_qrcode);
        img.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgressDialog(String msg) {
        // Cancelling first keeps successive messages from queueing behind one another.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        loadingDialog = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        loadingDialog.show();
    }

    @Override
    public void showLoadingIndicator() {
        findViewById(R.id.barcode_capture_loading_ll).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingIndicator() {
        findViewById(R.id.barcode_capture_loading_ll).setVisibility(View.GONE);
    }

    @Override
    public void setRecord(Record record) {
        // fillRecordViews reads every field of record, so the record passed here must not be null.
        this.record = record;
        fillRecordViews();
    }

    @Override
    public void startScanner() {
        cameraPreview.b();
    }

    @Override
    public void stopScanner() {
        cameraPreview.c();
    }

    @Override
    public void showRecordDetail() {
        recordDetailLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRecordDetail() {
        recordDetailLayout.setVisibility(View.GONE);
    }

    protected void fillRecordViews() {
        TextView amountTv = (TextView) findViewById(R.id.record_detail_amount_tv);
        amountTv.setText(record.getAmount());

        // The week_day string array is handed to the record, which builds the date label from it.
        String dateText = record.getDateLabel(getResources().getStringArray(R.array.week_day));
        TextView dateTv = (TextView) findViewById(R.id.record_date_tv);
        dateTv.setText(dateText);

        String timeText = record.getFormattedTime();
        TextView timeTv = (TextView) findViewById(R.id.record_time_tv);
        timeTv.setText(timeText);

        TextView categoryTv = (TextView) findViewById(R.id.record_category_tv);
        categoryTv.setText(record.getCategoryName());

        TextView paymentTv = (TextView) findViewById(R.id.record_payment_tv);
        paymentTv.setText(record.getOutPaymentName());

        TextView projectTv = (TextView) findViewById(R.id.record_project_tv);
        // The project row shows getReference and the payee row shows getExtra.
        projectTv.setText(record.getReference());

        TextView payeeTv = (TextView) findViewById(R.id.record_payee_tv);
        payeeTv.setText(record.getExtra());

        TextView periodTv = (TextView) findViewById(R.id.record_period_tv);
        // The period row always shows the fixed once resource, whatever the record holds.
        periodTv.setText(getResources().getText(R.string.once).toString());

        TextView remarkTv = (TextView) findViewById(R.id.record_remark_tv);
        remarkTv.setText(record.getRemark());
    }

    @Override
    public void hideQrCodes() {
        ImageView rightImg = findViewById(R.id.right_qrcode);
        // INVISIBLE keeps the markers' layout space, unlike the GONE used for the other panels.
        rightImg.setVisibility(View.INVISIBLE);

        ImageView leftImg = findViewById(R.id.left_qrcode);
        leftImg.setVisibility(View.INVISIBLE);
    }

}
