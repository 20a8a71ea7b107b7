/*
 * Full-screen barcode capture screen that runs one of two scanning pipelines, chosen by a stored
 * preference. One path opens its own camera on a SurfaceView and decodes raw preview frames with
 * ZBar. The other runs a vision-library CameraSource inside a CameraSourcePreview. Decoded text
 * goes to a ScanPresenter, which updates the screen through the ScanView callbacks and ends it
 * with onScanResult. Settings for scan view, scan mode, speech, vibration, the confirm dialog and
 * continuous scanning are read from and written back to the activity's private preferences. Camera
 * start waits on the permission check in onResume and, for the frame path, on the surface
 * callback; onPause and onDestroy release whatever camera is open.
 */
package com.jaldavel.barcodereader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.material.snackbar.Snackbar;
import com.jaldavel.android.BaseActivity;
import com.jaldavel.barcodereader.ui.camera.CameraSourcePreview;
import com.jaldavel.barcodereader.ui.camera.GraphicOverlay;

import java.io.IOException;
import java.util.List;

import me.dm7.barcodescanner.core.ViewFinderView;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import com.jaldavel.android.R;
import unnamed.BarcodeDetector;
import unnamed.BarcodeTracker;
import unnamed.CameraSource;
import unnamed.Dialogs;
import unnamed.InvoiceDialog;
import unnamed.MessageToast;
import unnamed.ScanPresenter;
import unnamed.ScanRecord;
import unnamed.ScanResult;
import unnamed.ScanView;
import unnamed.Toaster;

/**
 * Activity for the Barcode reader.
 */
public abstract class BaseBarcodeCaptureActivity extends BaseActivity implements ScanView, SurfaceHolder.Callback {

    /**
     * Used only when scanView is not 0. It stays null in the ZBar path and is set back to null
     * after a failed start.
     */
    private CameraSource cameraSource;

    private CameraSourcePreview preview;
    private GraphicOverlay<Object> graphicOverlay;

    private ScaleGestureDetector scaleDetector;

    /**
     * Torch state. It is not persisted, so every new instance starts with the flash off.
     */
    private boolean flashOn;

    private ScanPresenter presenter;
    /**
     * 0 selects the self-managed camera with ZBar, and any other value selects the CameraSource
     * path. Switching it restarts the screen rather than swapping pipelines in place.
     */
    private int scanView;
    /**
     * Passed to the presenter. The scan_left_tv button sets 1 and scan_all_tv sets 0.
     */
    private int scanMode;
    private boolean speakEnabled = true;
    private boolean vibrateEnabled = true;
    private MessageToast loadingDialog;

    private View scanModeLayout;
    private View recordMsgView;
    private TextView recordMsgText;
    private boolean showConfirmDialog = true;
    private InvoiceDialog invoiceDialog;

    private SurfaceView cameraSurface;
    /**
     * Camera opened by openCamera for the ZBar path. It is guarded by cameraLock and is null
     * whenever no camera is held.
     */
    private Camera camera;
    private final Object cameraLock = new Object();
    private ImageScanner imageScanner;
    /**
     * previewPending and surfaceReady form a handshake: startScanning sets the first and
     * surfaceCreated sets the second, and whichever arrives last lets startCameraIfReady open the
     * camera.
     */
    private boolean previewPending;
    private boolean surfaceReady;
    private ViewFinderView scanAreaView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Preferences are read before the presenter is built so that it starts with the stored
        // settings. The booleans fall back to the field defaults above.
        scanView = getPreferences(0).getInt("SCAN_VIEW", 0);
        scanMode = getPreferences(0).getInt("SCAN_MODE", 0);
        speakEnabled = getPreferences(0).getBoolean("SPEAK", speakEnabled);
        vibrateEnabled = getPreferences(0).getBoolean("VIBRATE", vibrateEnabled);
        showConfirmDialog = getPreferences(0).getBoolean("SHOW_CONFIRM_DIALOG_BEFORE_SAVE", showConfirmDialog);
        previewPending = false;
        surfaceReady = false;

        setContentView(R.layout.barcode_capture);

        preview = (CameraSourcePreview) findViewById(R.id.preview);
        cameraSurface = (SurfaceView) findViewById(R.id.cameraSurfaceView);
        // Registers this activity for surface lifecycle callbacks, which drive surfaceReady.
        cameraSurface.getHolder().addCallback(this);
        // Marks the surface as fed by the camera. Old platform versions need this, and newer ones
        // ignore it.
        cameraSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        scanAreaView = (ViewFinderView) findViewById(R.id.scanArea);
        scanAreaView.setBorderColor(ContextCompat.getColor(this, R.color.white));
        graphicOverlay = (GraphicOverlay<Object>) findViewById(R.id.graphicOverlay);

        scanModeLayout = findViewById(R.id.scan_mode_ll);
        recordMsgView = findViewById(R.id.barcode_capture_record_msg_sv);
        recordMsgText = (TextView) findViewById(R.id.barcode_capture_record_msg_tv);

        // Null when the launching intent carries no record; it is handed to the presenter as is.
        ScanRecord extraSerializableRecord = (ScanRecord) getIntent().getSerializableExtra("EXTRA_SERIALIZABLE_RECORD");
        // Built before initScanner because the CameraSource path hands the presenter to its
        // BarcodeTracker.
        presenter = new ScanPresenter(BaseBarcodeCaptureActivity.this, scanMode, extraSerializableRecord, this);
        presenter.setSpeakEnabled(speakEnabled);
        presenter.setVibrateEnabled(vibrateEnabled);
        presenter.setConfirmDialogEnabled(showConfirmDialog);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        if (hasCameraPermission()) {
            // Only builds the scanner; the camera itself is started from onResume through
            // startScanning. Without permission, the scanner is built later in
            // onRequestPermissionsResult instead.
            initScanner(true, flashOn);
        } else {
            requestCameraPermission();
        }

        // Pinch zoom exists only for the CameraSource path, since only that path offers doZoom.
        if (scanView == 1) {
            scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        }

        final TextView scanModeView = (TextView) findViewById(R.id.scan_mode_tv);
        scanModeView.setText(scanModeText());
        scanModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        final TextView switchScanModeView = (TextView) findViewById(R.id.switch_scan_mode_tv);
        switchScanModeView.setText(scanView == 0 ? "掃描模式1" : "掃描模式2");
        switchScanModeView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                scanView = (scanView == 0) ? 1 : 0;
                // commit writes synchronously, so the new scan view is stored before finish runs.
                // The activity then ends with RESULT_OK and a restart flag instead of rebuilding
                // its views here.
                getPreferences(0).edit().putInt("SCAN_VIEW", scanView).commit();
                Intent extraIntent = new Intent();
                extraIntent.putExtra("EXTRA_BOOLEAN_RESTART", true);
                setResult(RESULT_OK, extraIntent);
                finish();
            }
        });
        final AppCompatCheckBox continuousScanBox = (AppCompatCheckBox) findViewById(R.id.continuous_scan_cb);
        // The listener is attached before the checked state is restored, so a stored true is both
        // applied to the presenter and written back. A stored false leaves the box unchanged and
        // fires nothing, so the presenter keeps its own default.
        continuousScanBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getPreferences(0).edit().putBoolean("CONTINUOUS_SCAN", isChecked).commit();
                presenter.setContinuous(isChecked);
            }
        });
        continuousScanBox.setChecked(getPreferences(0).getBoolean("CONTINUOUS_SCAN", false));

        showUsageTip();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void showUsageTip() {
        // Skipped when the launching intent carries EXTRA_BOOLEAN_RESTART. Otherwise the tip is
        // shown on every launch until the user picks the negative button, which stores false.
        if (getIntent().getBooleanExtra("EXTRA_BOOLEAN_RESTART", false)) return;
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs.getBoolean("KEY_QR_CODE_TIP", true)) {
            new Dialogs.Builder(BaseBarcodeCaptureActivity.this).setTitle(R.string.usageTip_title)
                    .setNegativeButton(R.string.usageTip_negative_btn_text, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("KEY_QR_CODE_TIP", false).commit();
                        }
                    })
                    .setPositiveButton(R.string.usageTip_positive_btn_text, null)
                    .setMessage(R.string.qr_code_tip_msg).setCancelable(true).show();
        }
    }

    private void downloadInvoice() {
        // The dialog and its listener are created once and reused on later menu picks. Submitting
        // or cancelling restarts scanning, and dismissal stops the preview and frees the camera.
        if (invoiceDialog == null) {
            invoiceDialog = new InvoiceDialog(this, new InvoiceDialog.Listener() {
                @Override public void onSubmit(String year, String month, String prefix, String startNumber) {
                    startScanning();
                    presenter.onInvoice(year, month, prefix, startNumber);
                }
                @Override public void onCancel() {
                    startScanning();
                }

                @Override public void onDismiss() {
                    if (preview != null) {
                        preview.stop();
                    }
                    releaseCamera();
                }
            });
        }
        invoiceDialog.show();
    }

    /**
     * Applies a new scanMode everywhere it is held (presenter, stored preference and label), then
     * closes the chooser and clears both QR indicators.
     */
    private void applyScanMode() {
        presenter.setScanMode(scanMode);
        getPreferences(0).edit().putInt("SCAN_MODE", scanMode).commit();
        final TextView scanModeView = (TextView) findViewById(R.id.scan_mode_tv);
        scanModeView.setText(scanModeText());
        findViewById(R.id.scan_mode_ll).setVisibility(View.GONE);
        hideQrCodes();
    }

    private String scanModeText() {
        return scanMode == 1 ? "掃描左邊QRCode" : "掃描兩邊QRCode";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_bar_code_capture, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu call, so icons and titles always mirror the
        // current flags.
        menu.findItem(R.id.action_flash).setIcon(flashOn ?
                R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
        menu.findItem(R.id.action_speak).setTitle(speakEnabled ? "關閉語音" : "開啟語音");
        menu.findItem(R.id.action_vibrate).setTitle(vibrateEnabled ? "關閉震動" : "開啟震動");
        menu.findItem(R.id.action_show_confirm_dialog).setTitle(showConfirmDialog ? "關閉確認對話方塊" : "開啟確認對話方塊");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_flash) {
            flashOn = !flashOn;
            invalidateOptionsMenu();
            // Torch on maps to FLASH_MODE_TORCH and off to FLASH_MODE_OFF. In the ZBar path the
            // mode goes to the held camera, otherwise to the CameraSource if one exists. With no
            // camera open, the flag still flips but nothing is applied.
            String flashMode = (flashOn) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (scanView == 0) {
                setFlashMode(flashMode);
            } else if (cameraSource != null) {
                cameraSource.setFlashMode(flashMode);
            }
            return true;
        } else if (id == R.id.action_speak) {
            speakEnabled = !speakEnabled;
            if (speakEnabled) {
                Toaster.showToast("語音功能已開啟", this);
            } else {
                Toaster.showToast("語音功能已關閉", this);
            }
            // Each toggle persists its flag and pushes it to the presenter, so the setting
            // survives restarts.
            getPreferences(0).edit().putBoolean("SPEAK", speakEnabled).commit();
            presenter.setSpeakEnabled(speakEnabled);
            invalidateOptionsMenu();
        } else if (id == R.id.action_vibrate) {
            vibrateEnabled = !vibrateEnabled;
            if (vibrateEnabled) {
                Toaster.showToast("震動功能已開啟", this);
            } else {
                Toaster.showToast("震動功能已關閉", this);
            }
            presenter.setVibrateEnabled(vibrateEnabled);
            getPreferences(0).edit().putBoolean("VIBRATE", vibrateEnabled).commit();
            invalidateOptionsMenu();
        } else if (id == R.id.action_show_confirm_dialog) {
            showConfirmDialog = !showConfirmDialog;
            if (showConfirmDialog) {
                Toaster.showToast("儲存前顯示確認對話方塊", this);
            } else {
                Toaster.showToast("不顯示確認對話方塊直接儲存", this);
            }
            presenter.setConfirmDialogEnabled(showConfirmDialog);
            getPreferences(0).edit().putBoolean("SHOW_CONFIRM_DIALOG_BEFORE_SAVE", showConfirmDialog).commit();
            invalidateOptionsMenu();
        } else if (id == R.id.action_download_invoice) {
            downloadInvoice();
        } else {
            // Unhandled items go to the superclass; every handled one reaches the final return
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void setFlashMode(String flashMode) {
        synchronized (cameraLock) {
            if (camera != null) {
                // Runs under cameraLock so that the camera cannot be released between reading and
                // writing its parameters.
                Camera.Parameters params = camera.getParameters();
                List<String> supportedFlashModes = params.getSupportedFlashModes();
                // A null supported list means the camera reports no flash modes. An unsupported
                // mode is skipped rather than passed to setParameters, which throws on invalid
                // values.
                if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
                    params.setFlashMode(flashMode);
                    camera.setParameters(params);
                }
            }
        }
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[] {Manifest.permission.CAMERA};
        // When no rationale is needed, as on a first request, the system dialog is shown directly.
        // Otherwise an indefinite Snackbar is shown, and its OK action sends the same request.
        // Request code 2 is the one onRequestPermissionsResult checks.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }
        final Activity thisActivity = this;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions, 2);
            }
        };
        Snackbar.make(graphicOverlay, "AndroMoney需要相機權限才能掃描發票", Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.OK, listener)
                .show();
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Any touch first closes the scan-mode chooser.
        if (scanModeLayout.isShown()) {
            scanModeLayout.setVisibility(View.GONE);
        }
        if (scaleDetector == null) {
            return super.onTouchEvent(e);
        }
        // The event counts as handled if the scale detector consumed it; otherwise the default
        // handling gets it.
        boolean b = scaleDetector.onTouchEvent(e);

        return b || super.onTouchEvent(e);
    }
    private void initScanner(boolean autoFocus, boolean useFlash) {
        if (scanView == 0) {
            // The ZBar path needs only the decoder here; its camera is opened later by
            // startCameraIfReady.
            imageScanner = new ImageScanner();
        } else {
            // A barcode detector is created to track barcodes.  An associated multi-processor instance
            // is set to receive the barcode detection results, track the barcodes, and maintain
            // graphics for each barcode on screen.  The factory is used by the multi-processor to
            // create a separate tracker instance for each barcode.
            BarcodeDetector barcodeDetector = new BarcodeDetector();
            // The tracker factory is handed the presenter, the same object that ZBar results are
            // sent to.
            BarcodeTracker barcodeFactory = new BarcodeTracker(presenter);
            barcodeDetector.setProcessor(
                    new MultiProcessor.Builder<>(barcodeFactory).build());
            CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                    .setFacing(0)
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f);
            // make sure that auto focus is an available option
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder = builder.setFocusMode(
                        autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
            }
            // onCreate passes flashOn, which is false in a fresh instance, so the source is built
            // without the torch. Later torch changes go through cameraSource.setFlashMode.
            cameraSource = builder
                    .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                    .build();
        }
    }
    /**
     * Opens the first back-facing camera and configures it for the ZBar path: orientation, the
     * first listed preview and picture sizes, full JPEG quality, and continuous-picture focus when
     * offered. Parameters are applied in one setParameters call, after setCameraDisplayOrientation
     * has written the rotation into them. Throws RuntimeException when there is no back camera;
     * both callers of startCameraIfReady catch it, log it and release.
     */
    public Camera openCamera() {
        int requestedCameraId = findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (requestedCameraId == -1) {
            throw new RuntimeException("Could not find requested camera.");
        }
        Camera camera = Camera.open(requestedCameraId);
        Camera.Parameters parameters = camera.getParameters();
        setCameraDisplayOrientation(camera, parameters, requestedCameraId);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Index 0 is whatever size the driver lists first, which is not necessarily the largest or
        // the smallest.
        parameters.setPreviewSize(sizes.get(0).width, sizes.get(0).height);
        List<Camera.Size> sizes2 = parameters.getSupportedPictureSizes();
        parameters.setPictureSize(sizes2.get(0).width, sizes2.get(0).height);
        parameters.setJpegQuality(100);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // Runs for each preview frame until releaseCamera clears the callback.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // Y800 tells ZBar to read the buffer as 8-bit grayscale, which matches the leading
                // luminance plane of the default NV21 preview data.
                Image barcode = new Image(size.width, size.height, "Y800");
                Rect framingRect = scanAreaView.getFramingRect();
                int width = framingRect.width();
                int height = framingRect.height();
                // The framing rect's height becomes the crop width and its width becomes the crop
                // height, with the crop centred in the frame. Example: a 1920x1080 frame and a
                // rect 600 wide and 400 tall give left (1920-400)/2 = 760, top (1080-600)/2 = 240,
                // and a 400x600 crop.
                barcode.setCrop((size.width - height) / 2, (size.height - width) / 2, height, width);
                barcode.setData(data);

                // A non-zero return means at least one symbol was found. Each decoded symbol is
                // sent to the presenter, so one frame may report several codes.
                if (imageScanner.scanImage(barcode) != 0) {
                    for (Symbol symbol : imageScanner.getResults()) {
                        String qrCode = symbol.getData();
                        presenter.onBarcode(qrCode);
                    }
                }
            }
        });
        return camera;
    }
    /**
     * Returns the index of the first camera facing the given direction, or -1 when none does,
     * including on a device with no cameras.
     */
    private static int findCameraId(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }
    private void setCameraDisplayOrientation(Camera camera, Camera.Parameters parameters, int cameraId) {
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        // An unexpected rotation value is logged and treated as 0 degrees.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                Log.e("Barcode-reader", "Bad rotation value: " + rotation);
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int angle;
        int displayAngle;
        // Example: a back camera mounted at 90 with the display at 0 gives (90-0+360)%360 = 90 for
        // both angles. A front camera at 270 with the display at 90 gives angle (270+90)%360 = 0
        // and display angle (360-0)%360 = 0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // compensate for it being mirrored
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        camera.setDisplayOrientation(displayAngle);
        // The rotation is only stored in the parameters here; it takes effect when openCamera
        // applies them.
        parameters.setRotation(angle);
    }

    /**
     * Restarts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        startScanning();
    }
    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Both pipelines are stopped regardless of which one is active. releaseCamera does nothing
        // when no camera is held.
        if  (preview != null) {
            preview.stop();
        }
        releaseCamera();
    }

    private void releaseCamera() {
        synchronized (cameraLock) {
            if (camera != null) {
                // The callback is cleared before release so that no frame reaches the ZBar
                // callback after the camera is gone.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // With surface texture
                        camera.setPreviewTexture(null);
                    } else {
                        camera.setPreviewDisplay(null);
                    }
                } catch (Exception e) {
                    Log.e("Barcode-reader", "Failed to clear camera preview: " + e);
                }
                camera.release();
                // Clearing the field lets startCameraIfReady open a fresh camera on the next
                // start.
                camera = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is released first, and the preview and camera after super.onDestroy.
        // releaseCamera is harmless if onPause already freed the camera.
        if (presenter != null) {
            presenter.release();
        }
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
        releaseCamera();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, the one requestCameraPermission uses, is handled here.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Empty arrays mean the request was interrupted and are treated like a denial, which asks
        // again only while a rationale can still be shown.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only builds the scanner; starting the preview is left to startScanning.
            initScanner(true, flashOn);
            return;
        }
        // If the user has chosen not to be asked again, no rationale is offered and nothing
        // further happens, so the screen stays without a camera.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            requestCameraPermission();
        }
    }

    /**
     * Starts the camera preview of the current scan view, if the camera permission is granted.
     */
    private void startScanning() throws SecurityException {
        if (!hasCameraPermission()) {
            return;
        }
        // The ZBar path shows its own SurfaceView and viewfinder and hides the CameraSource
        // preview; the other branch does the reverse.
        if (scanView == 0) {
            preview.setVisibility(View.GONE);
            cameraSurface.setVisibility(View.VISIBLE);
            scanAreaView.setVisibility(View.VISIBLE);
            // Marked pending first so that surfaceCreated can start the camera later if the
            // surface is not ready yet. Example: onResume before the surface exists leaves pending
            // true and ready false; surfaceCreated then sets ready and opens the camera.
            previewPending = true;
            try {
                startCameraIfReady();
            } catch (Exception e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                releaseCamera();
            }
        } else {
            cameraSurface.setVisibility(View.GONE);
            scanAreaView.setVisibility(View.GONE);
            preview.setVisibility(View.VISIBLE);
            // A missing or outdated Google Play services install only triggers the resolution
            // dialog, with request code 9001; the start below is still attempted.
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
            if (code != ConnectionResult.SUCCESS) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001).show();
            }

            if (cameraSource != null) {
                try {
                    preview.start(cameraSource, graphicOverlay);

                } catch (IOException e) {
                    Log.e("Barcode-reader", "Unable to start camera source.", e);
                    cameraSource.stop();
                    cameraSource = null;
                }
            }
        }
    }
    /**
     * Returns the scan result to the calling Activity.
     *
     * @param scanResult The scan result.
     */
    @Override
    public void onScanResult(ScanResult scanResult) {
        // Return QR Code variable to parent activity
        Intent data = new Intent();
        // The result goes back to the caller as a serializable extra, and finish then ends the
        // scan screen.
        data.putExtra("EXTRA_SERIALIZABLE_QR_CODE_RESULT", scanResult);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void showLeftQrCode() {
        final ImageView imageView = (ImageView) findViewById(R.id.left_qrcode);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRightQrCode() {
        final ImageView imageView = (ImageView) findViewById(R.id.right_qrcode);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(String msg) {
        // Cancels the previous message so that a new one replaces it instead of queuing behind it.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        loadingDialog = MessageToast.make(BaseBarcodeCaptureActivity.this, msg, Toast.LENGTH_LONG);
        loadingDialog.show();
    }

    @Override
    public void showLoading() {
        findViewById(R.id.barcode_capture_loading_ll).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        findViewById(R.id.barcode_capture_loading_ll).setVisibility(View.GONE);
    }

    @Override
    public void showRecordMessage(String msg) {
        recordMsgView.setVisibility(View.VISIBLE);
        recordMsgText.setText(msg);
    }

    @Override
    public void hideRecordMessage() {
        recordMsgView.setVisibility(View.GONE);
    }

    @Override
    public void hideQrCodes() {
        final ImageView rightImageView = (ImageView) findViewById(R.id.right_qrcode);
        // INVISIBLE, unlike GONE, keeps the images' space, so the layout does not shift when they
        // reappear.
        rightImageView.setVisibility(View.INVISIBLE);
        final ImageView leftImageView = (ImageView) findViewById(R.id.left_qrcode);
        leftImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Second half of the handshake with startScanning. Errors are logged, and any camera
        // opened before the failure is released.
        surfaceReady = true;
        try {
            startCameraIfReady();
        } catch (Exception e) {
            Log.e("Barcode-reader", "Unable to start camera source.", e);
            releaseCamera();
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only clears the flag; a later start then waits for a new surfaceCreated.
        surfaceReady = false;
    }

    private void startCameraIfReady() throws Exception {
        if (previewPending && surfaceReady) {
            synchronized (cameraLock) {
                // An already held camera makes repeated calls from onResume and surfaceCreated
                // harmless.
                if (camera != null) return;
                camera = openCamera();
                camera.setPreviewDisplay(cameraSurface.getHolder());
                camera.startPreview();
                // Cleared only after the preview is running, so a failed start leaves the request
                // pending for the next surfaceCreated.
                previewPending = false;
            }
        }
    }
    /**
     * Responsible for adjusting the camera zoom level.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *          retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         *          as handled. If an event was not handled, the detector
         *          will continue to accumulate movement until an event is
         *          handled. This can be useful if an application, for example,
         *          only wants to update scaling factors if the change is
         *          greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false keeps the detector accumulating movement, so the factor read in
            // onScaleEnd covers the gesture so far rather than the last small step.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *          retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         *          this gesture. For example, if a gesture is beginning
         *          with a focal point outside of a region where it makes
         *          sense, onScaleBegin() may return false to ignore the
         *          rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Accepts every gesture, wherever it begins.
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p/>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *          retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (detector == null || cameraSource == null) {
                return;
            }
            // Zoom is applied once, when the fingers lift. cameraSource is null after a failed
            // start, and then the gesture is ignored.
            cameraSource.doZoom(detector.getScaleFactor());
        }
    }
}
