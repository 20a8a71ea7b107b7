/*
 * Shared static helpers for the app's screens: money formatting and arithmetic on decimal strings,
 * preference-backed prompts and dialogs, rotating database backups, notifications, analytics
 * events, default-currency setup and grid sizing. Most helpers read or write the default
 * SharedPreferences, so their keys form state shared with other screens and with later calls. The
 * dialog helpers build support AlertDialogs. The input dialog swaps the dialog's internal handler
 * so a button's listener decides whether it closes. Backup, sync and currency helpers work on the
 * shared DatabaseManager, which must already be open when they run.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import androidx.core.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jaldavel.android.AboutUsActivity;
import com.jaldavel.android.BudgetManagementActivity;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordFragment;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.home.LaunchActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class AppUtils {
	
	/**
	 * Plain mutable flags shared by every caller; nothing here reads or writes them except through
	 * direct field access.
	 */
	public static boolean legacyMode = false;
	public static boolean debugEnabled;
	/** The installed version's name, read by handleFirstLaunch on each launch; tags analytics events. */
	public static String versionName = "";
	public static boolean enabledByDefault = true;
	// Suffix the older screens add to their analytics event names.
	public static String appName = "";
	public static boolean sessionStarted = false;
	public static final String CHECK_WINNING_INVOICE = "check_winning_invoice";
	/**
	 * Captured once when the class loads; it is the device's API level.
	 */
	public static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
	private static final Bitmap[] bitmapCache = null;
	
	/**
	 * Built at class load from the external storage path current at that moment.
	 */
	public static final String photosDir = Environment
			.getExternalStorageDirectory().toString() + "/AndroMoney/photos";

	public final static File appDir = new File(MoneyUtils.tempDirFile,
			"AndroMoney");
	public final static File exportCsvFile = new File(MoneyUtils.tempDirFile,
			"AndroMoney.csv");
	public final static File databaseFile = new File(MoneyUtils.tempDirFile,
			"AndroMoney.db");
	public final static File backupDatabaseFile = new File(MoneyUtils.backupDirFile,
			"AndroMoney.db.backup");
	public final static File upgradeDatabaseFile = new File(MoneyUtils.backupDirFile,
			"AndroMoney.db.upgrade");
	public final static File recoveryCsvFile = new File(MoneyUtils.appDirFile,
			"AndroMoney_Recovery_Backup.csv");
	public final static File recoveryDatabaseFile = new File(MoneyUtils.appDirFile,
			"AndroMoney_Recovery_Backup.db");
	/**
	 * Request-token URL for the OAuth flow, built once in the static initializer below.
	 */
	private static final String requestTokenUrl;
	static {
		// Each scope URL is URL-encoded on its own and the two are joined by an encoded space
		// (%20), which is how several scopes go in one query parameter.
		String oAuthFlags = "?scope="
				+ URLEncoder
						.encode("https://spreadsheets.google.com/feeds/download/spreadsheets/Export")
				+ "%20" + URLEncoder.encode("https://docs.google.com/feeds/default/private/full");
		requestTokenUrl = "https://www.google.com/accounts/OAuthGetRequestToken" + oAuthFlags
				+ "&xoauth_displayname=AndroMoney";
	}
	/**
	 * One consumer instance held statically and shared by all callers, with both key and secret
	 * set to the literal "anonymous".
	 */
	public static CommonsHttpOAuthConsumer anonymousConsumer = new CommonsHttpOAuthConsumer(
			"anonymous", "anonymous");

	/**
	 * Provider endpoints in the order the constructor takes them: request token, access token,
	 * then the authorization page.
	 */
	public static CommonsHttpOAuthProvider oAuthProvider = new CommonsHttpOAuthProvider(
			requestTokenUrl,
			"https://www.google.com/accounts/OAuthGetAccessToken", 
			"https://www.google.com/accounts/OAuthAuthorizeToken");
	
	/**
	 * Builds a short label such as a count followed by a unit letter. With periodNum 3 and
	 * periodType 2, it picks the M string and returns "3" followed by that string. periodType must
	 * be 0 to 3 (day, week, month, year); any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static String getPeriodLabel(Context ctx, PeriodInfo periodInfo) {
		String[] units = { ctx.getResources().getText(R.string.D).toString(),
				ctx.getResources().getText(R.string.W).toString(),
				ctx.getResources().getText(R.string.M).toString(),
				ctx.getResources().getText(R.string.Y).toString() };
		String res = units[periodInfo.getPeriodType()];
		res = periodInfo.getPeriodNum() + res;
		return res;
	}

	public static String formatAmount(double amount) {
		// The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 2.0 gives
		// "2", 1.5 gives "1.5" and 1.256 gives "1.26". The decimal separator follows the default
		// locale.
		java.text.DecimalFormat f = new java.text.DecimalFormat("#.##");
		return f.format(amount);
	}        
	public static String formatCurrency(String amount) {
		return formatCurrencyWithDigits(amount, 2);
	}
    /**
     * Normalizes the string with MoneyUtils.toPlainDecimal, then formats it with the default
     * locale's grouping. For example, "1234.567" with 2 digits gives "1,234.57" in an English
     * locale. A string BigDecimal cannot parse throws NumberFormatException.
     */
    public static String formatCurrencyWithDigits(String amount, int digits) {
        NumberFormat numberFormat;
		amount = MoneyUtils.toPlainDecimal(amount);
		numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(digits);
        return numberFormat.format(new BigDecimal(amount));
    }
	/**
	 * Shows the rate-the-app prompt on every seventh call until the user accepts it. The counter
	 * goes from 0 up to 6 over six calls. The seventh call sees 6, resets it to 0 and shows the
	 * dialog. "Later" just closes the dialog, so the cycle starts again.
	 */
	public static void showReviewPrompt(final Context ctx) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		final boolean shouldShow = prefs.getBoolean(
				"GO_TO_MARKET_SHOULD_SHOW_KEY", true);
		if (shouldShow) {
			int count = prefs.getInt("REVIEW_COUNT_KEY", 0);
			if (count <= 5) {
				prefs.edit().putInt("REVIEW_COUNT_KEY",
						count + 1).commit();
			} else {
				prefs.edit().putInt("REVIEW_COUNT_KEY", 0)
						.commit();
				if (shouldShow) {
					new AlertDialog.Builder(ctx)
							.setTitle(R.string.review)
							.setMessage(
									android.text.Html.fromHtml(ctx.getResources().getString(R.string.review_msg)))
							.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// With no network, OK does nothing, so the flag stays
											// set and the prompt returns on a later cycle. Only a
											// connected OK turns it off for good and opens the
											// store page for this package.
											if (MoneyUtils.isNetworkConnected(ctx)) {
												prefs.edit()
														.putBoolean(
																"GO_TO_MARKET_SHOULD_SHOW_KEY",
																false).commit();
												String appId = ctx.getPackageName();
												Intent rateIntent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("market://details?id="
																+ appId));
												ctx.startActivity(rateIntent);
											}
										}
									}).setNegativeButton(R.string.later, null)
							.show();
				}
			}
		}
	}
	
	/**
	 * Returns false only when the card is removed or unmounted. Any other non-mounted state, such
	 * as read-only, shows its state name in a toast but still returns true.
	 */
	public static boolean checkExternalStorage(Context ctx) {

		boolean status = true;
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_REMOVED)) {
				Toaster.showToast("Please Insert SD Card",ctx);
				status = false;
			} else if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_UNMOUNTED)) {
				Toaster.showToast("Please mount SD Card\uff01",ctx);
				status = false;
			} else {
				Toaster.showToast("SD Card => " + Environment.getExternalStorageState(),ctx);
			}
		}
		return status;
	}


	/**
	 * Opens the add-record screen preset to an expense, only when the quick mode preference is on.
	 * Clearing the pending key first makes the screen start a new record. The result comes back to
	 * ctx's onActivityResult with request code 15.
	 */
	public static void startQuickRecord(FragmentActivity ctx) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean quickMode = prefs.getBoolean("QUICK_MODE", false);
		if (quickMode) {
			RecordFragment.pendingRecordKey = null;
			Intent intent = new Intent(ctx, AddNewRecordActivity.class);
			intent.putExtra("EXTRA_SERIALIZABLE_TYPE_DIM",
					com.jaldavel.android.addnewrecord.AddNewRecordActivity.RecordType.EXPEND);
			ctx.startActivityForResult(intent, 15);
		}		
	}
	
	/**
	 * Looks up the tip's message text and shows it under the tip's own preference key. It can
	 * return null, as showUsageTipDialog does.
	 */
	public static AlertDialog showUsageTip(final Context ctx, final UsageTip tip, boolean cancelable) {
		
		String message = ctx.getResources().getText(tip.messageResId).toString();
		return showUsageTipDialog(ctx, message, tip.prefKey, cancelable);
	}
	
	public static AlertDialog showUsageTipDialog(final Context ctx, final String message, final String prefKey, boolean cancelable) {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The key defaults to true, so a tip appears on every call until the user presses the
		// negative button, which stores false. The positive button only closes the dialog. Callers
		// must handle the null returned once the tip is turned off.
		boolean shouldShow = prefs.getBoolean(prefKey, true);
		if (shouldShow) {
			DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(prefKey, false).commit();
				}
			};
			return new AlertDialog.Builder(ctx)
					.setTitle(R.string.usageTip_title)
					.setNegativeButton(R.string.usageTip_negative_btn_text, negListener)
					.setPositiveButton(R.string.usageTip_positive_btn_text, null)
					.setMessage(message)
					.setCancelable(cancelable)
					.show();
		}
		return null;
	}	
	
	public static AlertDialog showUsageTip(final Context ctx, final UsageTip tip) {
		return showUsageTip(ctx, tip, true);
	}
	
	/**
	 * Any parse failure, including null or non-numeric text, gives 0 instead of throwing.
	 */
	public static float parseFloatOrZero(String text) {
		float amount = 0;
		try {
			amount = Float.parseFloat(text);
		} catch (Exception e) {
		}
		return amount;
	}
	
	/**
	 * Exact decimal subtraction on plain-decimal strings. For example, "10.5" minus "3" gives 7.5.
	 * Any failure, such as unparsable or null input, returns null, so callers must check for it.
	 */
	public static BigDecimal subtractAmounts(String amount1, String amount2) {
		try{
			amount1 = MoneyUtils.toPlainDecimal(amount1);
			amount2 = MoneyUtils.toPlainDecimal(amount2);
			return new BigDecimal(amount1).subtract(new BigDecimal(amount2));
		}catch(Exception ex){}
		
		return null;
	}
	
	/**
	 * Trims both ends first and then collapses inner runs of whitespace. For example, "  a   b  "
	 * becomes "a b".
	 */
	public static String normalizeText(String s) {
		
		return collapseSpaces(trimLeading(trimTrailing(s)));
	}

	
	public static String trimBoth(String s) {
		
		return trimLeading(trimTrailing(s));
	}
	
	/**
	 * The anchored patterns remove all leading or trailing whitespace, including tabs and
	 * newlines.
	 */
	private static String trimLeading(String s){
		return s.replaceAll("^\\s+","");
	}	
	
	private static String trimTrailing(String s){
		return s.replaceAll("\\s+$", "");
	}	
	
	public static String collapseSpaces(String s) {
		// Only runs of two or more whitespace characters that lie between word characters are
		// replaced. In "a   b" the run shrinks to one space, but in "a,  b" it stays because the
		// comma breaks the word boundary, and a single tab is left as it is.
		return s.replaceAll("\\b\\s{2,}\\b", " ");
	}	
	
	public static void showConfirmDialog(final Context ctx, String title, String message, final ConfirmCallback callback){
		
		showConfirmDialog(ctx, title, message, callback, 0);
		
	}
	
	/**
	 * A null title or message falls back to the reminder title and the delete-confirmation text.
	 * okCancelIndex 1 gives Yes/No buttons, and any other value gives OK/Cancel. callback must not
	 * be null, since both buttons call it.
	 */
	public static void showConfirmDialog(final Context ctx, String title, String message,
			final ConfirmCallback callback, int okCancelIndex){
		
		if(title == null)
			title = ctx.getResources().getString(R.string.mainView_reminder_title).toString();
		
		if(message == null)
			message = ctx.getResources().getString(R.string.mainView_confirm_delete).toString();
		
		int okResId = R.string.OK;
		int cancelResId = R.string.CANCEL;
		if(okCancelIndex == 1){
			okResId = R.string.YES;
			cancelResId = R.string.NO;
		}
		
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx).setTitle(title).setMessage(null);
		
		alertDialog.setNegativeButton(cancelResId,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,
			int which) {
		callback.onCancel();} });

		alertDialog.setPositiveButton(okResId,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,
				int which) {
			callback.onOK();} });

		// The message is shown through the confirm_dialog layout's message TextView, not through
		// the builder's own message area.
		LayoutInflater factory = LayoutInflater.from(ctx);
		LinearLayout bodyView = (LinearLayout) factory.inflate(
				R.layout.confirm_dialog, null);
		alertDialog.setView(bodyView).create();
		TextView msg = (TextView)bodyView.findViewById(R.id.message);
		msg.setText(message);
		
		alertDialog.show();
	}
	
	public static interface ConfirmCallback{
		public void onOK();
		public void onCancel();
	};

	public static void showInputDialog(Context context, int title, String content, final InputCallback callback, boolean allowBlank){
		
		showInputDialog(context, title, content, callback, allowBlank, InputType.TYPE_CLASS_TEXT 
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null);	
	}
	
	public static void showInputDialog(final Context ctx, int title, String content, 
			final InputCallback callback, final boolean allowBlank, final boolean suggEnabled){
		
		showInputDialog(ctx, title, content, callback, allowBlank, InputType.TYPE_CLASS_TEXT 
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 
				suggEnabled ? new TextOptions(true, false, false, false, false,	false) : null);		
	}
	
	/**
	 * The AutoCompleteTextView is the whole dialog body. When options are given, a SuggestionTask
	 * fills its suggestions, started with an empty query string. The dialog stays open until the
	 * callback's onOK returns true or Cancel is pressed.
	 */
	public static void showInputDialog(final Context ctx, int title, String content, 
			final InputCallback callback, final boolean allowBlank, final int inputType, TextOptions suggOptions){
		
		final AutoCompleteTextView input = new AutoCompleteTextView(ctx);
		
		if(suggOptions != null){
			new SuggestionTask(ctx, input, suggOptions.suggestEnabled, suggOptions.matchPrefix, suggOptions.caseSensitive, 
					suggOptions.includeEmpty, suggOptions.sortAscending, suggOptions.fromCache
					).execute(new String[]{""});
		}

		input.setText(content);
		
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx).setTitle(title)
		.setView(input).setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						callback.onCancel();
						dialog.dismiss();
					} // end onClick
				} // end DialogInterface
		);
		
		final AlertDialog dialog = alertDialog
		.setPositiveButton(R.string.OK,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,
				int which) {
			String newName = String.valueOf(input.getText());
			// Blank input, judged after trimming both ends, is refused with a toast when
			// allowBlank is false, and the dialog stays open.
			if (!allowBlank && trimBoth(newName).equals("")) {
				Toaster.showToast(R.string.no_blank, ctx);
			} else if (callback.onOK(newName)) {
				dialog.dismiss();
			}
		} }).show();			

		// Must run after show(), once the dialog and its controller exist. Without this swap the
		// dialog would close on every button press, and the blank and onOK checks above could not
		// keep it open.
		replaceDialogHandler(dialog);
		
		input.setInputType(inputType);
		// The text is set before this, so the existing content is selected and typing replaces it.
		input.selectAll();
		
		input
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Forces the soft keyboard to show whenever the field gains focus, so
							// the user doesn't have to tap the field first.
							dialog.getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});

	}
	
	
	/**
	 * Uses reflection to reach the dialog's internal controller field mAlert and its mHandler, and
	 * puts a DialogHandler in its place. If either field is missing or not accessible, the
	 * exception is swallowed and the dialog keeps its usual close-on-click behaviour.
	 */
	public static void replaceDialogHandler(AlertDialog dialog){
		
		 try {
			 	Field f1 = dialog.getClass().getDeclaredField("mAlert");
			 	f1.setAccessible(true);
			 	Object obj = f1.get(dialog);
			 	Field f2 = obj.getClass().getDeclaredField("mHandler");
			 	f2.setAccessible(true);
			 	f2.set(obj, new DialogHandler(dialog));
		    } catch (Exception e1) {

		    }
	}

	/**
	 * Runs the button listeners but never dismisses, so a button's listener decides whether the
	 * dialog closes.
	 */
	static class DialogHandler extends Handler {
		private final DialogInterface dialog;

		DialogHandler(DialogInterface dialog) {
			this.dialog = dialog;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only button messages are forwarded, with msg.obj used as the button's listener.
			// Every other message, including the dialog's own dismiss request, is dropped.
			if (msg.what == DialogInterface.BUTTON_POSITIVE || msg.what == DialogInterface.BUTTON_NEGATIVE
					|| msg.what == DialogInterface.BUTTON_NEUTRAL) {
				((DialogInterface.OnClickListener) msg.obj).onClick(dialog, msg.what);
			}
		}
	}
	
	public static AlertDialog showMessageDialog(Context ctx, String title, String message){
		
		return showMessageDialog(ctx, title, message, (DialogInterface.OnClickListener) null);
	}
	
	/**
	 * The OK button closes the dialog as usual. A given listener is then called with 0 as its
	 * which argument, not DialogInterface.BUTTON_POSITIVE.
	 */
	public static AlertDialog showMessageDialog(Context ctx, String title, String message, final DialogInterface.OnClickListener listener){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(listener != null)
					listener.onClick(dialog, 0);
			}
		});
		
		AlertDialog dialog = builder.show();
		
		return dialog;
	}
	
	public static interface InputCallback{
		public boolean onOK(String input);
		public void onCancel();
	}	
	
	/**
	 * Suggestion settings passed field by field, in this order, to SuggestionTask.
	 */
	static class TextOptions{
		boolean suggestEnabled = false;
		boolean matchPrefix = false;
		boolean caseSensitive = false;
		boolean includeEmpty = false;
		boolean sortAscending = false;
		boolean fromCache = false;
		
		
		TextOptions(boolean suggestEnabled, boolean matchPrefix,
			boolean caseSensitive, boolean includeEmpty,
			boolean sortAscending, boolean fromCache
			){
			
			this.suggestEnabled = suggestEnabled; 
			this.matchPrefix = matchPrefix; 
			this.caseSensitive = caseSensitive; 
			this.includeEmpty = includeEmpty;
			this.sortAscending = sortAscending;
			this.fromCache = fromCache;
		}
	}
	
	/**
	 * Pairs each tip's message string with the preference key that records whether the tip should
	 * still be shown.
	 */
	public static enum UsageTip{
		TIP_MAINVIEW_CALENDAR(R.string.usageTip_message_mainViewCalendar, "SHOW_DATE_ALERT_REMINDER"), 
		TIP_PIECHART_FIRST_LAUNCH(R.string.usageTip_message_pieChartFirstLaunch, "first_key"), 
		TIP_CALCULATOR_FIRST_LAUNCH(R.string.usageTip_message_calculatorFirstLaunch, "FIRST_TIME_REMIND_KEY"), 
		TIP_FAST_MODE_FIRST_QUIT(R.string.usageTip_message_fastModeFirstLaunch, "REMIND_QUICK_MODE_FUNCTION"),
		TIP_CATEGORY_MANAGEMENT(R.string.usageTip_message_cateManag_manual, "CATE_MANAG_MANUAL"),
		TIP_CURRENCY_MANUAL(R.string.usageTip_message_currency_manual, "CURRENCY_MANUAL"),
		TIP_AUTO_FOCUS_MODE(R.string.usageTip_auto_focus_mode, "TIP_AUTO_FOCUS_MODE");
		
		UsageTip(int messageResId, String prefKey){
			this.messageResId = messageResId;
			this.prefKey = prefKey;
		}
		final int messageResId;
		final String prefKey;
	}
	
    /**
     * Sets fixed 44 by 44 pixel bounds on the drawable, not scaled by screen density. It returns
     * the same drawable the resources gave, not a scaled copy.
     */
    public static Drawable getScaledDrawable(int resId, Context context){

        Drawable res = context.getResources().getDrawable(resId);
        int width = 44;
        int height = 44;
        res.setBounds(0, 0, width, height);
        
    	return res;
    }
    
    /**
     * For example, slot 3 gives "bk_3.csv". The db name below uses the same slot numbering.
     */
    public static String backupCsvName(int seq){
    	return "bk_" + seq + ".csv";
    }
    public static String backupDbName(int seq){
    	return "bk_" + seq + ".db";
    }		
    
    /**
     * Takes a rotating backup of the database when the interval in days has passed since the last
     * recorded backup date. It returns the slot's db file when a rotation happens, or null when it
     * is not yet due.
     */
    public static File rotateBackupFile(Context context, 
    		DatabaseManager syncManager, boolean doBackup){
    	
    	File backupFile = null;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String lastDateStr = prefs.getString("lastBackupDateKey", "");
		String lastAutoBackupDateStr = prefs.getString("LAST_AUTO_BACKUP_DATE_KEY", "");
		int lastBackupNo = prefs.getInt("lastBackupNoKey", 0);
		int backupInterval = prefs.getInt("backupIntervalKey", 2);
		// The stored interval defaults to 2 days and is clamped to the range 1 to 5.
		if (backupInterval < 1)
			backupInterval = 1;
		if (backupInterval > 5)
			backupInterval = 5;
		Calendar today = Calendar.getInstance();
		String todayStr = new java.text.SimpleDateFormat("yyyyMMdd")
				.format(today.getTime());
		// An empty last date means no backup has been recorded, so it runs at once. Otherwise,
		// with a 2-day interval, a last date of the 1st triggers a backup on the 3rd but not on
		// the 2nd.
		if (lastDateStr.equals("")
				|| MoneyUtils.daysBetween(lastDateStr, todayStr) >= backupInterval) {

			lastBackupNo++;
			File bkFile = new File(MoneyUtils.appDirFile, backupCsvName(lastBackupNo));
			// Clears any old CSV in the same slot, so the slot only holds the db copy written
			// next.
			if (bkFile.exists())
				bkFile.delete();

			File backupDbFile = new File(MoneyUtils.appDirFile, backupDbName(lastBackupNo));
			backupFile = backupDbFile;
			
			// Skips the copy if an automatic backup already ran today, but the slot file is still
			// returned and the dates are still updated.
			if (!lastAutoBackupDateStr.equals(todayStr)) { // need to backup again
				syncManager.backupTo(backupDbFile);
			}
			
			// The slot is incremented before naming and wrapped after. A stored 4 writes bk_5 and
			// then stores 0, so the next run writes bk_1, and files cycle through bk_1 to bk_5.
			// The new slot number is saved only when doBackup is true, but the date is saved
			// either way.
			lastBackupNo %= 5;
			prefs.edit().putString("lastBackupDateKey",
					todayStr).commit();
			if(doBackup){
				prefs.edit().putString("lastBackupDateKey",
						todayStr).commit();
				prefs.edit().putInt("lastBackupNoKey",
						lastBackupNo).commit();
			}
			prefs.edit().putString("LAST_AUTO_BACKUP_DATE_KEY",
					todayStr).commit();
		}
		
		return backupFile;
    }
    
    public static void showNotification(Context context, int id, String content){
    	
    	try{
	    	// The title is the app_name resource, not the static appName field.
	    	String appName = context.getResources().getText(
	    				R.string.app_name).toString();
	    	NotificationCompat.Builder mBuilder =
	    	        new NotificationCompat.Builder(context, NotificationHelper.channel(context))
	    	        .setSmallIcon(R.drawable.widget_icon_48x48)
	    	        .setContentTitle(appName)
					.setContentText(content);
	    	// Creates an explicit intent for an Activity in your app
	    	Intent resultIntent = new Intent(context, LaunchActivity.class);	    	
	    	// Request code 0 and only FLAG_IMMUTABLE, so every call gets the same PendingIntent to
	    	// LaunchActivity. Posting with an id that is already shown replaces that notification.
	    	// Any exception is swallowed.
	    	mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE));
	    	NotificationManager mNotificationManager =
	    	    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	mNotificationManager.notify(id, mBuilder.build()); 
    	}catch(Exception e){
    	}
    }    
    
    public static int getKeyboardLayout(Context context) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Style 1 picks keyboard1 and style 2 picks keyboard2. Any other stored value, including
		// the default 0, picks the standard keyboard.
		int kbd = R.layout.keyboard;
		int keyboardStyle = prefs.getInt("KEYBOARD_STYLE_KEY", 0); 
		if(keyboardStyle == 2)
			kbd = R.layout.keyboard2;
		else if(keyboardStyle == 1)
			kbd = R.layout.keyboard1;
		else 
			kbd = R.layout.keyboard;
		
		return kbd;
    }
    
    /**
     * Applies the screen's theme; called before its content view is set.
     */
    public static void guard(android.app.Activity activity, int themeStyle) {
    	activity.setTheme(themeStyle);
    }

    /**
     * Whether a screen may open: the app's data has been opened (the Application ran
     * DatabaseManager.init).
     */
    public static boolean isAllowed(android.app.Activity activity) {
        return DatabaseManager.getInstance() != null;
    }

    public static String getAndroidId(Context context) {
    	
    	String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
    	
    	return id;
    } 
    
    public static float dpToPx(float dp, Context context){
    	
        // Density 160 dpi is the 1:1 baseline. At 320 dpi the factor is 2, so 10dp gives 20px, and
        // pxToDp below divides by the same factor.
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        
        return px;    	
    }
    
    public static float pxToDp(float px, Context context){
    	
        float dp = px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
        
        return dp;    	
    }   
    
    
    /**
     * True only when a Google account is picked and the sync key stored in the database names that
     * same account. The database lookup runs only when an account exists, and it then needs an
     * open DatabaseManager instance.
     */
    public static boolean isSyncEnabled(Context ctx) {

		DatabaseManager syncManager = DatabaseManager
				.getInstance();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		String pickedAccount = GoogleAccountPrefs.getGoogleMail(sp);
		boolean syncEnabled = false;
		if (pickedAccount != null) {
			DatabaseManager.TextTriple androMoneyKey = RecordSyncDb.getPref(
					"SYNC_ANDROMONEY_KEY", syncManager.getDatabase());
			if (androMoneyKey != null && androMoneyKey.name.equals(pickedAccount)) {
				syncEnabled = true;
			}
		}

		return syncEnabled;
	}
    
    
    /**
     * Gives an androidx action bar the stored ACTION_BAR_COLOR (else the resource default); a
     * null bar is left alone.
     */
    public static void styleActionBar(Context ctx, androidx.appcompat.app.ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(PreferenceManager
                    .getDefaultSharedPreferences(ctx).getInt("ACTION_BAR_COLOR", ctx.getResources().getColor(R.color.actionbar_background))));
        }
    }

    public static void trackEvent(Context ctx, String category, String action) {
    	
		EasyTracker easyTracker = EasyTracker.getInstance(ctx);

		// MapBuilder.createEvent().build() returns a Map of event fields and values
		// that are set and sent with the hit.
		easyTracker.send(MapBuilder
				.createEvent(ctx.getClass().getSimpleName(), category, action, 	null)
				.build());
    	
    	
    }
    
    /**
     * Relies on Double.parseDouble, so "1e5", "NaN" and text with surrounding spaces count as
     * numeric. Only NumberFormatException is caught, so the argument must not be null.
     */
    public static boolean isNumeric(String str){

      try{
        Double.parseDouble(str);
      }catch(NumberFormatException nfe){
        return false;
      }
      
      return true;
    }    
    
    /** Closes the shared database only when close is true; the home screen keeps using it and nothing reopens it. */
    public static void closeDatabase(Context context, DatabaseManager manager, boolean close) {
        if (close) manager.closeDatabase();
    }

    /**
     * Runs only when the database has no default currency. It tries, in order, the currency of the
     * country from the last network location, then the device locale's currency, then USD.
     */
    public static void ensureDefaultCurrency(DatabaseManager manager, Context context){
    	
		ApiRequestParams currMain = RecordSyncDb.getDefaultCurrency(manager.getDatabase());		

		if (currMain == null) { // Main currency missing
			
			Currency currency = null;
			try {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// Any failure in this chain, such as no last location, no permission, no geocoder
				// result or a locale with no country, throws and falls into the device-locale
				// fallback.
				Location loc = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								
				Geocoder gcd = new Geocoder(context, Locale.getDefault());
				List<Address> addrList = gcd.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 1);
				Address addr = addrList.get(0);
				currency = Currency.getInstance(addr.getLocale());
				
				Log.e("main", "try =" + currency.getCurrencyCode());
			} catch (Exception e) {
				try {
					currency = Currency.getInstance(Locale.getDefault());
					Log.e("main", "catch =" + currency.getCurrencyCode());
				} catch (Exception e2) {
					currency = null;
				}
			}
			
			String curr = currency == null ? "USD" : currency.getCurrencyCode();
			
			// A code the currency table doesn't contain is replaced by USD, so the main currency
			// always names a currency the table has. The choice is saved in the database and in
			// the preference, and a toast tells the user.
			if (curr == null || RecordSyncDb.findCurrency(curr, manager.getDatabase()) == null) {
				curr = "USD";
			}

			manager.changeMainCurrency(curr);
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(context.getResources().getString(R.string.MAIN_CURRENCY_KEY), curr).commit();
			
			String str = context.getResources().getString(R.string.currency_set_default_main)
					+ curr
					+ context.getResources().getString(R.string.currency_remind_adjust_main);
			
			Toaster.showToast(str, context);
		}
    }
    
    /**
     * Runs on each launch. It shows the about screen once per install, records today as the last
     * launch date, sets versionName, and shows the upgrade message whenever the installed version
     * name differs from the last one stored.
     */
    public static void handleFirstLaunch(Context ctx){
    	
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(prefs.getBoolean("FIRST_LAUNCH_V_1_0_8", true)){
			// The flag is set before the screen starts, so the about screen is told to finish
			// after its first showing.
			AboutUsActivity.finishRequested = true;
			ctx.startActivity(new Intent(ctx, AboutUsActivity.class));
			prefs.edit().putBoolean("FIRST_LAUNCH_V_1_0_8", false).commit();
		}		
		
		String todayDate = MoneyUtils.todayYyyyMmdd();
		prefs.edit().putString("LAST_LAUNCH_DATE_KEY", todayDate).commit();
		
        PackageInfo packageInfo = null;  
        try {  
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
		    String lastVersion = prefs.getString("LAST_LAUNCH_VERSION_KEY", "");
		    // The stored version starts empty, so a fresh install also sees the message once. An
		    // upgrade, for example from version 2.1 to 2.2, shows it once and then stores the new
		    // name.
		    if(!lastVersion.equals(packageInfo.versionName)){
		    	prefs.edit().putString("LAST_LAUNCH_VERSION_KEY", packageInfo.versionName).commit();
		    	showMessageDialog(ctx, ctx.getResources().getString(R.string.app_name), 
		    			ctx.getResources().getString(R.string.upgrade_message));		    	
		    }
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();  
        }  

    }
    
    /**
     * Runs the budget alert check for each queued category entry with today's date. It then
     * empties the preference, so each queued list is checked only once. For example, "a||b" runs
     * two checks.
     */
    public static void applyCategoryBudgets(Context ctx){
    	
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String categoryBudget = prefs.getString("CATEGORY_BUDGET_KEY", "");
		if(!categoryBudget.equals("")){
			// entries are separated by a literal "||"
			String[] cateBudgets = categoryBudget.split("\\|\\|");
			for(int i = 0; i < cateBudgets.length; i++){
				
				BudgetManagementActivity.checkAlerts(ctx, DatabaseManager.getInstance(),  cateBudgets[i], 
						MoneyUtils.formatYyyyMmdd(Calendar.getInstance()));
			}
			prefs.edit().putString("CATEGORY_BUDGET_KEY", "").commit();
		}
    }    
    /**
     * Java serialization of an object to bytes (null when it fails), as read by deserialize.
     */
    public static byte[] serialize(java.io.Serializable object) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Any failure, including null or corrupt bytes or a class that cannot be found, returns null.
     */
    public static Object deserialize(byte[] data) {
        try {
            return new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(data)).readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Grid columns for the screen's narrow side: at least minColumns, one more per further 120dp.
     */
    public static int calculateColumns(Context context, int minColumns) {
        int narrowDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        // For example, a 600dp narrow side gives 600 / 120 = 5 columns, and with minColumns 2 the
        // result is 5. A 320dp side gives 2, so minColumns decides.
        return Math.max(minColumns, narrowDp / 120);
    }

    /** The grid's span for the current width: columns scaled from the narrow side to the width. */
    public static int calculateSpanCount(Context context, int columns) {
        android.content.res.Configuration config = context.getResources().getConfiguration();
        // Multiplying before dividing keeps integer precision, and the max guards against dividing
        // by zero. For example, 5 columns with width 1024dp and narrow side 600dp gives 5120 / 600
        // = 8, while portrait at 600dp gives 5.
        return Math.max(1, columns * config.screenWidthDp / Math.max(1, config.smallestScreenWidthDp));
    }
}
