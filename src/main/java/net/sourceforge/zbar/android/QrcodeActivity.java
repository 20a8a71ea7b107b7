/*
 * Opens the camera, crops each preview frame to the on-screen scan area and passes it to a ZBar
 * scanner to collect two QR codes. The left code holds the invoice number, date, amount and
 * optional items. The right code starts with "**" and holds more items. processScanResult sends
 * each decoded string to parseLeftQRCode or parseRightQRCode, and both add to the shared items
 * list through parseDetail. Once both flags are set it stops the preview and sets a result Intent.
 * While scanning is true, autofocus repeats through a Handler that reposts doAutoFocus one second
 * after each focus callback. onPause releases the camera, and onResume runs init again when
 * mCamera is null.
 */
package net.sourceforge.zbar.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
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

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import unnamed.AdHelper;
import unnamed.AnalyticsHelper;
import unnamed.AppUtils;
import unnamed.Constants;
import unnamed.Toaster;

public class QrcodeActivity extends ActionBarActivity implements
		SurfaceHolder.Callback {

	static {
		// Runs when the class is initialized, so the native library is loaded before any
		// ImageScanner is created.
		System.loadLibrary("iconv");
	}

	/**
	 * Extra names under which finishScan stores the parsed values; a caller reading the result
	 * must use the same constants.
	 */
	public static final String INVOICE_NUM_KEY = "invoice_num";
	public static final String INVOICE_DATE_KEY = "invoice_date";
	public static final String INVOICE_AMOUNT_KEY = "invoice_amount";
	public static final String INVOICE_ITEMS_KEY = "invoice_items";

	/**
	 * Set only by parseLeftQRCode: the first ten characters, a Gregorian yyyyMMdd date string and
	 * a decimal amount string.
	 */
	private String invoice_lottery_number;
	private String invoice_date;
	private String invoice_amount;

	/**
	 * Filled from both codes by parseDetail and cleared by setValue and onScan; passed on through
	 * putParcelableArrayList.
	 */
	private ArrayList<InvoiceItem> items = new ArrayList<InvoiceItem>();

	Camera mCamera;
	private SurfaceView mPreview;
	private Camera.PreviewCallback previewCb;
	Handler autoFocusHandler;

	ImageScanner scanner;
	private ImageView leftQrCode;
	private ImageView rightQrCode;
	ImageView scanArea;
	/**
	 * True while frames are being scanned and the focus loop runs; releaseCamera, errorFinish and
	 * a completed scan set it false.
	 */
	boolean scanning = true;
	private boolean leftScanOK = false;
	private boolean rightScanOK = false;

	private Button scanButton;
	private TextView scanText;
	private static final String FOCUS_MODE_KEY = "FOCUS_MODE_KEY";
	/**
	 * 0 is auto, 1 is continuous-picture and any other value is macro; stored under FOCUS_MODE_KEY
	 * and cycled by onFocusMode.
	 */
	int focusMode = 0;
	private final int MAX_FOCUS_MODES = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.showTip(this, Constants.TIP_AUTO_FOCUS_MODE);
		init();
		setAdView();
	}

	/**
	 * getViews must run before setCamera, which hides scanButton and scanText; onResume also calls
	 * this to rebuild the layout and reopen the camera.
	 */
	private void init() {
		setContentView(R.layout.qrcode);
		getViews();
		setActionBar();
		setValue();
		setCamera();
	}

	private void getViews() {
		leftQrCode = (ImageView) findViewById(R.id.left_qrcode);
		rightQrCode = (ImageView) findViewById(R.id.right_qrcode);

		scanArea = (ImageView) findViewById(R.id.scanArea);
		scanText = (TextView) findViewById(R.id.scanText);
		scanButton = (Button) findViewById(R.id.scanButton);
	}

	private void setActionBar() {
		AppUtils.setupActionBar(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.scan_qrcode);
		actionBar.setIcon(R.drawable.qrcode);
	}

	private void setValue() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		focusMode = preferences.getInt(FOCUS_MODE_KEY, 0);

		scanning = true;
		leftScanOK = false;
		rightScanOK = false;
		result_str = "";

		items.clear();
	}

	private void setCamera() {
		autoFocusHandler = new Handler();

		mCamera = getCameraInstance();
		// getCameraInstance returns null when Camera.open throws; the screen then shows the
		// unsupported message, and no scanner or preview callback is created.
		if (mCamera == null) {
			scanButton.setVisibility(View.GONE);
			scanText.setText(R.string.not_support_function);
		} else {
			scanner = new ImageScanner();
			mPreview = (SurfaceView) findViewById(R.id.cameraSurfaceView);
			mPreview.getHolder().addCallback(this);
			mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			// On non-tablets the button is hidden, so scanning starts only from surfaceChanged and
			// finishScan closes the activity.
			if (AppUtils.isTablet(this) == false) {
				scanButton.setVisibility(View.GONE);
				scanText.setVisibility(View.GONE);
			}

			setPreviewCallBack();

			scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onScan();
				}
			});
		}
	}

	/**
	 * Restarts a scan from scratch: clears items, installs a fresh frame callback, restarts
	 * preview and the focus loop, and resets both flags, the text and the grey images.
	 */
	final void onScan() {
		if (mCamera == null) {
			return;
		}
		items.clear();
		scanText.setText("Scanning...");
		setPreviewCallBack();
		mCamera.setPreviewCallback(previewCb);
		mCamera.startPreview();
		scanning = true;
		try {
			mCamera.autoFocus(autoFocusCB);
		} catch (Exception e) {
		}
		leftScanOK = false;
		rightScanOK = false;
		result_str = "";
		setQrCodeImage();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (ads != null) {
			ads.pause();
		}

		// release the camera immediately on pause event
		releaseCamera();
	}

	/** A safe way to get an instance of the Camera object. */
	public Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * scanning is cleared and pending focus runs removed before release, so doAutoFocus cannot
	 * call autoFocus on a released camera; nulling mCamera makes onResume reinitialize.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			scanning = false;
			autoFocusHandler.removeCallbacks(doAutoFocus);
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private void setPreviewCallBack() {
		previewCb = new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				Camera.Parameters parameters = camera.getParameters();
				Size size = parameters.getPreviewSize();

				try {
					// The focus mode is reapplied on every frame, so a change from onFocusMode
					// takes effect without reopening the camera; errors are ignored.
					if (focusMode == 0) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					} else if (focusMode == 1) {
						parameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					} else {
						parameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
					}
				} catch (Exception e) {
				}

				Image barcode = new Image(size.width, size.height, "Y800");

				int width = scanArea.getWidth();
				int height = scanArea.getHeight();

				// crop the frame to the centered scan area
				int cropX = (size.width - width) / 2;
				// Centers the crop, e.g. a 1280x720 frame and a 600x400 scan area give cropX 340
				// and cropY 160.
				int cropY = (size.height - height) / 2;
				barcode.setCrop(cropX, cropY, width, height);

				barcode.setData(data);
				List<Size> sizes = parameters.getSupportedPreviewSizes();
				// Same choice as surfaceChanged: the first size the camera lists.
				Size bestSize = sizes.get(0);
				parameters.setPreviewSize(bestSize.width, bestSize.height);
				try {
					camera.setParameters(parameters);
				} catch (Exception e) {

				}
				// A nonzero result means symbols were found, and each decoded text goes to
				// processScanResult in turn.
				int result = scanner.scanImage(barcode);

				if (result != 0) {
					SymbolSet syms = scanner.getResults();
					for (Symbol sym : syms) {
						String symData = sym.getData();

						processScanResult(symData);
					}
				}
			}
		};
	}

	/**
	 * Reads fixed positions: characters 0–9 are the number, 10–16 a ROC date and 29–36 a hex
	 * amount. For example "1030615" + 19110000 = 20140615, and "000003E8" becomes "1000". Any text
	 * after index 89 is parsed as new items. Any exception, such as a short string or a non-digit,
	 * returns false.
	 */
	private boolean parseLeftQRCode(String qrInfo) {
		try {
			invoice_lottery_number = qrInfo.substring(0, 10);
			// ROC date (yyyMMdd) to Gregorian date (yyyyMMdd)
			int date = Integer.parseInt(qrInfo.substring(10, 17)) + 19110000;
			invoice_date = date + "";
			invoice_amount = Integer.parseInt(qrInfo.substring(29, 37), 16)
					+ "";

			if (qrInfo.length() > 89) {
				String details = qrInfo.substring(89, qrInfo.length());
				parseDetail(details, true);
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Reads the colon-separated fields as name, quantity, price groups. With newItem true, the
	 * first three fields are skipped. end rounds the field count down to a multiple of three, e.g.
	 * 7 fields give 6. Fewer than three fields adds nothing.
	 */
	private boolean parseDetail(String details, boolean newItem) {
		String[] data = details.split(":");

		int begin = 3;
		int end = data.length / 3 * 3;
		if (end < begin) {
			return true;
		}
		if (newItem == false) {
			begin = 0;
		}
		// The body advances i past quantity and price, and the loop's ++i moves to the next name.
		// An item that runs past the array throws, is skipped, and loses only that item.
		for (int i = begin; i < end; ++i) {
			try {
				// item name may span several fields until a numeric quantity appears
				String name = AppUtils.cleanText(data[i]);
				String str = AppUtils.cleanText(data[++i]);
				// A name keeps absorbing fields until AppUtils.isNumber accepts one as the
				// quantity.
				while (AppUtils.isNumber(str) == false) {
					name += " " + str;
					str = AppUtils.cleanText(data[++i]);
				}
				double number = AppUtils.parseAmount(str);

				str = AppUtils.cleanText(data[++i]);
				double price = AppUtils.parseAmount(str);
				InvoiceItem item = new InvoiceItem(name, price, number);
				items.add(item);
			} catch (Exception e) {
			}
		}

		// Always true, so a right code fails only when its prefix cannot be stripped.
		return true;
	}

	private boolean parseRightQRCode(String DetailInfo) {
		try {
			// Drops the "**" prefix; processScanResult only sends strings starting with it, so the
			// length is at least 2.
			DetailInfo = DetailInfo.substring(2, DetailInfo.length());
		} catch (Exception e) {
			return false;
		}

		return parseDetail(DetailInfo, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics

		AnalyticsHelper.startSession(this, "YOUR_ANALYTICS_KEY");

		AnalyticsHelper.trackScreen(getClass().getSimpleName() + "_"
				+ AppUtils.SUFFIX);
		EasyTracker.getInstance(this).activityStart(this);
		AppUtils.logEvent(this, AppUtils.CATEGORY_LIFECYCLE, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.endSession(this);
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		// Defaults to following the sensor; the orientation is requested before super.onResume.
		boolean followSensor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(
				"SCREEN_ORIENTATION_KEY", true);
		if (followSensor) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		super.onResume();

		if (ads != null) {
			ads.resume();
		}

		// Null after onPause released the camera, or if opening failed, in which case init retries
		// on every resume.
		if (mCamera == null) {
			init();
		}
	}

	private Menu menu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.qrcode, menu);
		this.menu = menu;

		MenuItem  item = menu.findItem(R.id.action_auto_focus_mode);
		String focuseModeString = getFocusModeString();
		item.setTitle(focuseModeString);
		return true;
	}

	private String getFocusModeString() {
		String str = getResources().getString(R.string.auto_focue_mode);
		// Shows the mode as 1 to 3, one more than focusMode.
		return str + " " + (focusMode + 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_auto_focus_mode:
			AppUtils.logEvent(this, AppUtils.CATEGORY_UI, "focusMode");
			onFocusMode();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void onFocusMode() {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Cycles 0, 1, 2, 0 and commits synchronously, then onScan restarts with the new mode.
		focusMode = (focusMode + 1) % MAX_FOCUS_MODES;
		preferences.edit().putInt(FOCUS_MODE_KEY, focusMode).commit();
		String setFocuseModeString = getFocusModeString();
		MenuItem  item = menu.findItem(R.id.action_auto_focus_mode);
		item.setTitle(setFocuseModeString);
		Toaster.showToast(setFocuseModeString, this);
		onScan();
	}

	private void setQrCodeImage() {
		if (leftScanOK) {
			leftQrCode.setImageResource(R.drawable.qrcode_ok);
		} else {
			leftQrCode.setImageResource(R.drawable.qrcode_grey);
		}

		if (rightScanOK) {
			rightQrCode.setImageResource(R.drawable.qrcode_ok);
		} else {
			rightQrCode.setImageResource(R.drawable.qrcode_grey);
		}
	}

	private String result_str = "";

	/**
	 * A text starting with "**" is the right code. Any other text counts as the left code only if
	 * it has at least 77 characters, which keeps substring(29, 37) in range. Shorter texts are
	 * ignored. A side already read is not parsed again. Left text is prepended to result_str and
	 * right text appended.
	 */
	void processScanResult(String symData) {
		if (symData.startsWith("**")) {
			if (rightScanOK == false) {
				if (parseRightQRCode(symData)) {
					rightScanOK = true;
					setQrCodeImage();
					result_str += "   " + symData;
					scanText.setText(result_str);
				} else {
					errorFinish();
				}
			}
		} else {
			if (symData.length() >= 77 && leftScanOK == false) {
				if (parseLeftQRCode(symData)) {
					leftScanOK = true;
					setQrCodeImage();
					result_str = symData + "   " + result_str;
					scanText.setText(result_str);
				} else {
					errorFinish();
				}
			}
		}

		// errorFinish sets both flags but clears scanning, so a failed parse never reaches
		// finishScan.
		if (scanning && rightScanOK && leftScanOK) {
			scanning = false;
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			finishScan();
		}
	}

	/**
	 * The result is set in both cases, but only non-tablets close here; tablets stay open so the
	 * button can start another scan.
	 */
	private void finishScan() {
		Intent intent = new Intent();
		intent.putExtra(INVOICE_NUM_KEY, invoice_lottery_number);
		intent.putExtra(INVOICE_DATE_KEY, invoice_date);
		intent.putExtra(INVOICE_AMOUNT_KEY, invoice_amount);

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(INVOICE_ITEMS_KEY, items);
		intent.putExtras(bundle);

		setResult(RESULT_OK, intent);
		if (AppUtils.isTablet(this) == false) {
			finish();
		}
	}

	/**
	 * Setting both flags stops later frames from parsing again; the activity closes only when the
	 * dialog's button is pressed.
	 */
	private void errorFinish() {
		rightScanOK = true;
		leftScanOK = true;
		scanning = false;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		
		AppUtils.showDialog(this, getResources().getText(R.string.scan_qrcode)
				+ "", "QR Code"
				+ getResources().getText(R.string.format_error), listener);
	}

	Runnable doAutoFocus = new Runnable() {
		public void run() {
			// The loop ends once scanning is false, after both codes are read, a code fails to
			// parse or the camera is released.
			if (scanning) {
				mCamera.autoFocus(autoFocusCB);
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// A one-second delay between focus attempts; doAutoFocus stops the loop once scanning
			// is false.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Rotates only the displayed preview for portrait; the frame bytes given to onPreviewFrame
		// keep the sensor's layout.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mCamera.setDisplayOrientation(90);
		} else {
			mCamera.setDisplayOrientation(0);
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<Size> sizes = parameters.getSupportedPreviewSizes();
		List<Size> pictures = parameters.getSupportedPictureSizes();

		// Picks the first listed picture size and then the first preview size.
		Size optimalSize = pictures.get(0);
		parameters.setPictureSize(optimalSize.width, optimalSize.height);
		optimalSize = sizes.get(0);
		parameters.setPreviewSize(optimalSize.width, optimalSize.height);
		parameters.setJpegQuality(100);

		try {
			if (focusMode == 0) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} else if (focusMode == 1) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
			}
		} catch (Exception e) {
		}

		sizes = parameters.getSupportedPreviewSizes();
		Size bestSize = sizes.get(0);
		parameters.setPreviewSize(bestSize.width, bestSize.height);
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
		}
		try {
			// The display is attached before startPreview, then the frame callback and the focus
			// loop start; failures are printed and leave the preview stopped.
			mCamera.setPreviewDisplay(mPreview.getHolder());
			mCamera.startPreview();
			mCamera.setPreviewCallback(previewCb);
			mCamera.autoFocus(autoFocusCB);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Created in onCreate and paused, resumed and destroyed alongside the activity's lifecycle.
	 */
	AdHelper ads = null;

	@Override
	protected void onDestroy() {
		if (ads != null) {
			ads.destroy();
		}
		super.onDestroy();
	}

	void setAdView() {
		ads = new AdHelper(this);
		ads.load();
	}
}
