/*
 * Hosts the backup and restore screen. It lists sync, backup, restore, CSV export, CSV import and
 * auto-backup recovery, and sends each choice to a dialog whose listener calls back into this
 * activity's public or static methods. onCreate builds the list and a Dropbox session rebuilt from
 * saved preferences, and handleMenuOption switches on the code of the tapped entry. onResume and
 * onNewIntent handle returning OAuth redirects: they store tokens in the default shared
 * preferences and then start the pending upload, download or sync. Google Drive sync uses an
 * account name saved through GoogleDriveBackup and picked in onActivityResult. Static helpers take
 * the activity as an argument so outside listeners can reach its private state.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;
import com.jaldavel.rpt.TitleDate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import unnamed.AccessPair;
import unnamed.AdManager;
import unnamed.AnalyticsTracker;
import unnamed.AppKeyPair;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.AuthException;
import unnamed.BackupConfirmListener2;
import unnamed.CloudFile;
import unnamed.ConfirmSyncListener;
import unnamed.CsvFormatListener;
import unnamed.CsvRestoreListener;
import unnamed.DateRangeExportListener;
import unnamed.DropboxDownloadTask;
import unnamed.DropboxRestoreListener;
import unnamed.DropboxSession;
import unnamed.DropboxSessionHolder;
import unnamed.DropboxSyncListener;
import unnamed.DropboxSyncTask;
import unnamed.DropboxUploadTask;
import unnamed.ExportChoiceClickListener;
import unnamed.ExportChoiceListener;
import unnamed.ExportConfirmListener;
import unnamed.ExportTypeListener;
import unnamed.FeedException;
import unnamed.GoogleDocsUploadTask;
import unnamed.GoogleDriveLaunchListener;
import unnamed.ImportConfirmListener;
import unnamed.ItemSelectListener;
import unnamed.MenuEntry;
import unnamed.MenuItemAdapter;
import unnamed.NameCodePair;
import unnamed.NotAuthorizedException;
import unnamed.OperationDoneListener;
import unnamed.ProgressTask;
import unnamed.ResourceIdXmlHandler;
import unnamed.RestoreFileClickListener;
import unnamed.RestoreSourceListener;
import unnamed.SaveDestinationListener;
import unnamed.ServiceException;
import unnamed.DatabaseManager;
import unnamed.SyncPrepareTask;
import unnamed.SyncTask;
import unnamed.Toaster;

/**
 * Import / Export Options
 */
public class ImportExport extends ActionBarActivity {
	
	/**
	 * Drive-scope credential. onActivityResult creates it lazily and startGoogleSync rebuilds it
	 * on each call, so it is null until one of them has run. getDriveCredential exposes it to
	 * callers outside this class.
	 */
	private GoogleAccountCredential driveCredential;
	/**
	 * Entries of the main list. handleMenuOption indexes this list by the tapped position, so its
	 * order must match the adapter array built from it in onCreate.
	 */
	private List<MenuEntry> menuItems = new ArrayList<MenuEntry>();

	/**
	 * Dropbox
	 */
    public DropboxSessionHolder<DropboxSession> dropboxSessionHolder;

    /**
     * Ads
     */
	private AdManager adManager;

	/**
	 * Create Options Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.import_export, menu);
	
		MenuItem signOutDropbox = menu.findItem(R.id.sign_out_dropbox);
		MenuItem signOutGoogle = menu.findItem(R.id.sign_out_google);
	
		// Each sign-out item is visible only when there is something to sign out of: a linked
		// Dropbox session, or a Google account name saved in preferences. This reads
		// dropboxSessionHolder, so onCreate must have set the holder first.
		if(dropboxSessionHolder.getSession().isLinked()){
			signOutDropbox.setVisible(true);
		} else {
			signOutDropbox.setVisible(false);
		}
		if(GoogleDriveBackup.loadAccount(PreferenceManager
				.getDefaultSharedPreferences(this))!=null){
			signOutGoogle.setVisible(true);
		} else {
			signOutGoogle.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Options Item Select (include back button)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Both sign-out items only open a confirmation dialog and leave the work to the listener
		// passed in. Handled ids return true, and any other id goes to the superclass.
		switch (id) {
		case android.R.id.home:
			// back button
			finish();
			break;
		case R.id.sign_out_google:
			AppUtils.showConfirmDialog(ImportExport.this, null, getResources().getText(R.string.sign_out_google_msg).toString(), 
					new ImportConfirmListener(ImportExport.this));
			break;
		case R.id.sign_out_dropbox:
			// The Dropbox message is the menu label string with a question mark appended.
			AppUtils.showConfirmDialog(ImportExport.this, null, getResources().getText(R.string.sign_out_dropbox)
					.toString() + "?", new OperationDoneListener(ImportExport.this));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Unlinks the session if it is linked, then always removes both stored Dropbox credentials.
	 * After this, restoreDropboxSession finds nothing on the next createDropboxSession.
	 */
	public void unlinkDropbox(){
		if (dropboxSessionHolder.getSession().isLinked()) {
			dropboxSessionHolder.getSession().unlink();
		}
		SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		prefEdit.remove("DROPBOX_ACCESS_KEY");
		prefEdit.remove("DROPBOX_ACCESS_SECRET");
		// commit writes synchronously, so a session created right after this call already sees the
		// keys removed.
		prefEdit.commit();
	}

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.import_export);
		
		// make directories
		if(!MoneyUtils.appDirFile.exists()){
			// mkdir creates a single directory level, and its boolean result is ignored at each of
			// the three calls.
			MoneyUtils.appDirFile.mkdir();
		}
		if(!MoneyUtils.backupDirFile.exists()){
			MoneyUtils.backupDirFile.mkdir();
		}
		if(!MoneyUtils.tempDirFile.exists()){
			MoneyUtils.tempDirFile.mkdir();
		}

		// dropbox session
		DropboxSession dropboxSession = ImportExport.createDropboxSession(this);
		// The holder keeps the session for the activity's lifetime. onCreateOptionsMenu,
		// unlinkDropbox and checkDropboxAuth all read it, so it has to exist before any of them
		// runs.
		dropboxSessionHolder = 
				new DropboxSessionHolder<DropboxSession>(dropboxSession);

		// ad
		adManager = new AdManager(this);
		adManager.load();

		// menu list
		menuItems.clear();
		// The third argument is the code that handleMenuOption switches on: 29 sync, 30 backup, 31
		// restore, 32 CSV export, 33 CSV import and 36 recovery from auto-backup.
		menuItems.add(new MenuEntry(getString(R.string.sync_database), 
				AppUtils.getScaledDrawable(R.drawable.sync, ImportExport.this), 
				29));
		menuItems.add(new MenuEntry(getString(R.string.mainView_optionsMenu_backup_to_sd), 
				AppUtils.getScaledDrawable(R.drawable.backup, ImportExport.this), 
				30));
		menuItems.add(new MenuEntry(getString(R.string.mainView_optionsMenu_restore_from_sd), 
				AppUtils.getScaledDrawable(R.drawable.restore, ImportExport.this), 
				31));
		menuItems.add(new MenuEntry(getString(R.string.mainView_optionsMenu_export_to_file), 
				AppUtils.getScaledDrawable(R.drawable.export_csv, ImportExport.this),
				32));
		menuItems.add(new MenuEntry(getString(R.string.mainView_optionsMenu_import_from_file), 
				AppUtils.getScaledDrawable(R.drawable.import_csv, ImportExport.this), 
				33));
		menuItems.add(new MenuEntry(getString(R.string.mainView_optionsMenu_recovery_from_backup), 
				AppUtils.getScaledDrawable(R.drawable.arrow_cycle, ImportExport.this), 
				36));

		// The list is copied into an array in the same order, so a tapped adapter position is also
		// a valid index into menuItems.
		final MenuEntry[] menuItemsArr = new MenuEntry[menuItems.size()];
		for (int i = 0; i < menuItemsArr.length; i++){
			menuItemsArr[i] = menuItems.get(i);
		}
		MenuItemAdapter ad = new MenuItemAdapter(this, menuItemsArr);

		ItemSelectListener itemListener = new ItemSelectListener(this);

		ListView lv = (ListView) this.findViewById(R.id.ListView01);
		lv.setOnItemClickListener(itemListener);
		lv.setAdapter(ad);
		MoneyUtils.applyActionBarColor(this);

		// action bar
		String title = getResources().getString(R.string.mainView_optionsMenu_export);
		ActionBar ab = getSupportActionBar();

		// Enabling home-as-up makes the action bar icon send android.R.id.home, which
		// onOptionsItemSelected handles by finishing the activity.
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setTitle(title);
		ab.setIcon(R.drawable.folder_downloads);

	}

	// result of choosing a Google account
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intentConfirm) {
		// accountName stays null unless a result carries one. Only then is the name saved and sync
		// started.
		String accountName = null;

		// A cancelled result does nothing at all, not even creating the credential.
		if (resultCode != RESULT_CANCELED) {
			if (driveCredential == null) {
				driveCredential = GoogleAccountCredential.usingOAuth2(ImportExport.this, 
						Arrays.asList(DriveScopes.DRIVE));
			}
			// This file launches the account picker with request code 1. With code 2, an OK result
			// reads the name directly, and any other non-cancelled result reopens the picker with
			// code 1, so the user is sent back to choose an account.
			switch (requestCode) {
			case 1:
				// Request code 1 checks that the intent and its extras are non-null before reading
				// the account name.
				if (resultCode == RESULT_OK
						&& intentConfirm != null
						&& intentConfirm.getExtras() != null) {
					accountName = intentConfirm.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					accountName = intentConfirm.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				} else {
					startActivityForResult(driveCredential.newChooseAccountIntent(), 
							1);
				}
				break;

			}
			// startGoogleSync builds a new credential and reloads the name from preferences. The
			// name must therefore be saved before that call, and the setSelectedAccountName here
			// is replaced by the same value.
			if (accountName != null) {
				GoogleDriveBackup.saveAccount(PreferenceManager.getDefaultSharedPreferences(getBaseContext()), accountName);
				driveCredential.setSelectedAccountName(accountName);
				startGoogleSync();
			}

		}
	}

	/**
	 * Static accessor for the private credential. It returns null if no Drive flow has run yet on
	 * this activity.
	 */
	public static GoogleAccountCredential getDriveCredential(ImportExport activity){
		return activity.driveCredential;
	}
	
	// sync to Google Drive
	private void startGoogleSync(){
		// When there is no network the method returns without any message.
		if(MoneyUtils.isNetworkConnected(ImportExport.this)){
			final DatabaseManager helper = DatabaseManager.getInstance();
			// A fresh credential is built on every call and replaces any credential created in
			// onActivityResult.
			driveCredential = 
					GoogleAccountCredential.usingOAuth2(ImportExport.this, 
							Arrays.asList(DriveScopes.DRIVE));
			String accountName = GoogleDriveBackup.loadAccount(PreferenceManager
					.getDefaultSharedPreferences(getBaseContext()));
			if (accountName != null) {
				driveCredential.setSelectedAccountName(accountName);
				NameCodePair androMoneyPref = helper.getPref("SYNC_ANDROMONEY_KEY");
				// SyncPrepareTask runs when the database has no recorded sync account or the
				// recorded code differs from the saved name, for example a stored code "a" with a
				// saved account "b". When they match, SyncTask runs directly.
				if (androMoneyPref == null || !androMoneyPref.code.equals(accountName)) {
					new SyncPrepareTask(ImportExport.this, accountName).execute();
				} else {
					new SyncTask(accountName, ImportExport.this, null).execute();
				}
			} else {
				// With no saved account the picker opens with request code 1, and onActivityResult
				// then saves the chosen name and calls this method again. Any exception from
				// building or launching the intent only shows a toast.
				try {
					startActivityForResult(driveCredential.newChooseAccountIntent(), 
							1);
				} catch (Exception e) {
					Toaster.showToast("No Support Google Account. Sorry!", ImportExport.this);
				}
			}
		}
	}

	/**
	 * Builds a session from the app key pair and tries to restore a stored token. If nothing is
	 * stored, the session is returned unlinked. It is static so that code without this activity
	 * can also create a session.
	 */
	public static DropboxSession createDropboxSession(Context context) {

		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		DropboxSession session = new DropboxSession(appKeys);
		restoreDropboxSession(context,session);
		return session;
	}

	/**
	 * Reads the two Dropbox preference keys that checkDropboxAuth writes. It returns false and
	 * leaves the session untouched when either value is null or empty.
	 */
	public static boolean restoreDropboxSession(Context context, 
			DropboxSession session){
		boolean sessionRestored = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = prefs.getString("DROPBOX_ACCESS_KEY", null);
		String secret = prefs.getString("DROPBOX_ACCESS_SECRET", null);

		if (key != null && secret != null && key.length() != 0 
				&& secret.length() != 0){
			// The key value "oauth2:" is a marker meaning the secret field holds an OAuth 2 token.
			// Any other key is used with the secret as a key/secret access pair.
			if (key.equals("oauth2:")){
				session.setOAuth2AccessToken(secret);
			} else {
				session.setAccessTokenPair(new AccessPair(key, secret));
			}
			sessionRestored = true;
		}
		return sessionRestored;
	}

	@Override
	protected void onResume() {
		// The ad resumes before super.onResume, just as onPause pauses it before super.onPause.
		// The null check covers adManager being unset.
		if(adManager!=null){
			adManager.resume();
		}
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// SCREEN_ORIENTATION_KEY defaults to true, so rotation follows the sensor unless the
		// preference has been switched off.
		if(prefs.getBoolean("SCREEN_ORIENTATION_KEY", true)){
			// Allow user to rotate the screen
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			// Keep user from flip screen
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		// Both auth callbacks are checked on every resume, because an auth flow that left the app
		// comes back through here. Each handler does nothing when there is no matching redirect
		// URI or no successful Dropbox authentication.
		Intent intent = getIntent();
		// for google docs
		handleOAuthIntent(intent);
		// for dropbox
		intent = getIntent();
		checkDropboxAuth();

	}

	/**
	 * Handle menu option of the main selection view
	 * @param option
	 */
	public final void handleMenuOption(int option){

		// get confirmation for backup
		final MenuEntry[] items;
		// option is a position in menuItems, not a code; the entry's code selects the case. A code
		// with no case does nothing. Each sub-dialog passes -1 as the checked item so nothing
		// starts selected, and its listener receives the clicked position.
		switch (menuItems.get(option).code) {
		case 29:
			// sync
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "sync");
			startGoogleSync();
			break;
		case 30:
			// backup
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "backup");
			// The backup destinations sit at positions 0 to 3 (local storage, Dropbox, Google
			// Drive, email). SaveDestinationListener sees a tap as one of these positions.
			items = new MenuEntry[]{
					new MenuEntry(getString(R.string.mainView_optionsMenu_backup_to_local_sd), 
							AppUtils.getScaledDrawable(R.drawable.sdcard, this), 0),
					new MenuEntry(getString(R.string.mainView_optionsMenu_upload_to_dropbox), 
							AppUtils.getScaledDrawable(R.drawable.dropbox, this), 1),
					new MenuEntry(getString(R.string.mainView_optionsMenu_upload_to_gdrive), 
							AppUtils.getScaledDrawable(R.drawable.google_drive, this), 2),
					new MenuEntry(getString(R.string.email_db), 
							AppUtils.getScaledDrawable(R.drawable.email_open, this), 3)
			};
			MenuItemAdapter mia = new MenuItemAdapter(this, items);
			new AlertDialog.Builder(this)
			.setTitle(R.string.mainView_optionsMenu_backup_to_sd)
			.setSingleChoiceItems(mia, -1, new SaveDestinationListener(this))
			.show();
			break;
		case 31:
			// choose source of data
			items = new MenuEntry[]{ 
					new MenuEntry(getString(R.string.mainView_optionsMenu_restore_from_local_sd), 
							AppUtils.getScaledDrawable(R.drawable.sdcard, this), 0),
					new MenuEntry(getString(R.string.mainView_optionsMenu_download_from_dropbox), 
							AppUtils.getScaledDrawable(R.drawable.dropbox, this), 1),
					new MenuEntry(getString(R.string.mainView_optionsMenu_download_from_gdrive), 
							AppUtils.getScaledDrawable(R.drawable.google_drive, this), 2)
			};
			mia = new MenuItemAdapter(this, items);
			new AlertDialog.Builder(this)
			.setTitle(R.string.mainView_optionsMenu_restore_from_sd)
			.setSingleChoiceItems(mia, -1, new RestoreSourceListener(this))
			.show();				
			break;
		case 32:
			// choose the export format
			final File csvFile = 
					AppUtils.exportCsvFile;
			// The three spreadsheet formats share one icon and code 0, while the Google upload and
			// email entries use code 1. CsvFormatListener gets the clicked position and the shared
			// export file.
			items = new MenuEntry[]{ 
					new MenuEntry(getString(R.string.windows_excel), 
							AppUtils.getScaledDrawable(R.drawable.sdcard, this), 0),
					new MenuEntry(getString(R.string.mac_number), 
							AppUtils.getScaledDrawable(R.drawable.sdcard, this), 0),
					new MenuEntry(getString(R.string.mac_excel), 
							AppUtils.getScaledDrawable(R.drawable.sdcard, this), 0),
					new MenuEntry(getString(R.string.mainView_optionsMenu_upload_to_google), 
							AppUtils.getScaledDrawable(R.drawable.google, this), 1),
					new MenuEntry(getString(R.string.email_csv), 
							AppUtils.getScaledDrawable(R.drawable.email_open, this), 1)
			};
			mia = new MenuItemAdapter(this, items);
			new AlertDialog.Builder(this)
			.setTitle(R.string.mainView_optionsMenu_export_to_file)
			.setSingleChoiceItems(mia, -1, new CsvFormatListener(this, csvFile))
			.show();
			break;
		case 33:
			// CSV import records no analytics event, unlike the sync, backup and recovery cases.
			items = new MenuEntry[]{
					new MenuEntry(getString(R.string.mainView_optionsMenu_download_from_local_sd), 
							AppUtils.getScaledDrawable(R.drawable.sdcard, this), 0),
					new MenuEntry(getString(R.string.mainView_optionsMenu_download_from_google), 
							AppUtils.getScaledDrawable(R.drawable.google, this), 1)
			};
			mia = new MenuItemAdapter(this, items);
			new AlertDialog.Builder(this)
			.setTitle(R.string.mainView_optionsMenu_import_from_file)
			.setSingleChoiceItems(mia, -1, new CsvRestoreListener(this))
			.show();
			break;
		case 36:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "restore from auto-backup");
			showRecoveryDialog();
			break;
		}
	}

	public final void showEmailCsvDialog(){
		final File csvFile = 
				AppUtils.exportCsvFile;
		// Offers the same three spreadsheet formats as the CSV export dialog, but with email
		// icons. ExportTypeListener receives the clicked position, 0 to 2.
		final MenuEntry[] items = new MenuEntry[]{ 
				new MenuEntry(getString(R.string.windows_excel), 
						AppUtils.getScaledDrawable(R.drawable.email_open, this), 0),
				new MenuEntry(getString(R.string.mac_number), 
						AppUtils.getScaledDrawable(R.drawable.email_open, this), 0),
				new MenuEntry(getString(R.string.mac_excel), 
						AppUtils.getScaledDrawable(R.drawable.email_open, this), 0),
		};
		final MenuItemAdapter mia = new MenuItemAdapter(this, items);
		new AlertDialog.Builder(this)
		.setTitle(R.string.email_csv)
		.setSingleChoiceItems(mia, -1, new ExportTypeListener(this))
		.show();
	}

	// for google docs
	private void handleOAuthIntent(final Intent intent) {

		final SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		final Uri uri = intent.getData();

		// Only intents whose data URI starts with the app's callback scheme are handled, so
		// ordinary launches pass straight through. The query's verifier is exchanged for an access
		// token, which is stored under ACCESS_TOKEN and ACCESS_SECRET, where buildCloudFile reads
		// it later.
		if (uri != null && uri.toString().startsWith("andromoney:///")) {
			final String verifier = uri
					.getQueryParameter("oauth_verifier");
			String token = null;
			String secret = null;
			try {
				AppUtils.oAuthProvider.retrieveAccessToken(AppUtils.anonymousConsumer, verifier);
				final SharedPreferences.Editor editor = prefs.edit();
				token = AppUtils.anonymousConsumer.getToken();
				secret = AppUtils.anonymousConsumer.getTokenSecret();
				editor.putString("ACCESS_TOKEN", token)
				.putString("ACCESS_SECRET", secret)
				.commit();

				// RECORD_GOOGLE_METHOD defaults to true. When true, the code first checks the
				// documents feed for an existing entry before uploading. Otherwise a ProgressTask
				// with mode 0 runs.
				if (prefs.getBoolean("RECORD_GOOGLE_METHOD", true)){
					final ResourceIdXmlHandler docsFeed = queryDocsFeed();
					// A null feed means the request failed or returned a status other than 200.
					// The flow then stops without showing anything.
					if (docsFeed == null) {
						return;
					}
					boolean isExist = docsFeed.isFound();
					// An existing document needs the user's confirmation before
					// ConfirmSyncListener continues. When none is found, GoogleDocsUploadTask
					// starts at once.
					if(isExist){
						new AlertDialog.Builder(this)
						.setTitle(R.string.mainView_reminder_title)
						.setMessage(R.string.mainView_confirm_overwrite_file)
						.setNegativeButton(R.string.CANCEL, null)
						.setPositiveButton(R.string.OK, new ConfirmSyncListener(this))
						.show();
					} else {
						new GoogleDocsUploadTask(ImportExport.this, null).execute();
					}
				} else {
					new ProgressTask(ImportExport.this, (byte) 0).execute();
				}

			} catch (final AuthException e) {
				// If the token exchange itself throws, nothing is stored. A failure after it
				// leaves the new token saved. Each failure is only printed.
				e.printStackTrace();
			} catch (NotAuthorizedException e) {
				e.printStackTrace();
			} catch (ServiceException e) {
				e.printStackTrace();
			} catch (FeedException e) {
				e.printStackTrace();
			}
		}
	}

	private void checkDropboxAuth(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Handle successful oauth callback
		DropboxSession dropboxSession = dropboxSessionHolder.getSession();
		// The success check is called on the class rather than on this session.
		// finishAuthentication must complete before the tokens can be read.
		if(DropboxSession.authenticationSuccessful()) {
			try{
				dropboxSession.finishAuthentication();
				// save access key & secret
				dropboxSessionHolder.getSession().getOAuth2AccessToken();
				String oauthToken = dropboxSession.getOAuth2AccessToken();
				// An OAuth 2 token is stored with the "oauth2:" marker as its key, the form
				// restoreDropboxSession looks for. Otherwise a token pair, if present, is stored
				// as key and secret. With neither, the stored credentials stay as they were.
				if (oauthToken != null){
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
					editor.putString("DROPBOX_ACCESS_KEY", "oauth2:");
					editor.putString("DROPBOX_ACCESS_SECRET", oauthToken);
					editor.commit();
				} else {
					AccessPair accessPair = dropboxSession.getAccessTokenPair();
					if(accessPair != null){
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
						editor.putString("DROPBOX_ACCESS_KEY", accessPair.key);
						editor.putString("DROPBOX_ACCESS_SECRET", accessPair.secret);
						editor.commit();
					}
				}
				// handle the redirect back to auth only once
				if(prefs.getInt("RECORD_DROPBOX_KEY", 0)!=0){
					prefs.edit().putInt("RECORD_DROPBOX_KEY", 0).commit();
					int operation = prefs.getInt("RECORD_DROPBOX_METHOD_KEY", 0);
					if(operation==0){
						new DropboxUploadTask(this, (byte) 0).execute();
					} else if (operation==1){
						new DropboxDownloadTask(this, (byte) 0).execute();
					} else if (operation==2){
						new DropboxSyncTask(this, "AndroMoney.syn").execute();
					}
				}
			} catch (IllegalStateException e) {
				// An IllegalStateException from finishAuthentication skips everything after it, so
				// the flag stays set and no task starts.
				Log.i("DbAuthLog", "Error authenticating", e);
			}
		}
	}

	/**
	 * When the app instance is not destroyed, it is easy to use the
	 * activity again. This method is to handle this case.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {

		// for google docs
		handleOAuthIntent(intent);
		// for dropbox
		checkDropboxAuth();
	}

	/**
	 * Show the dialog to recover the data from auto-backup.
	 */
	private void showRecoveryDialog(){
		// Scans auto-backup slots 1 to 5. A slot is listed if either its CSV name or its DB name
		// exists in the app directory. The label carries the slot number and the date of the CSV
		// file if it exists, otherwise the date of the DB file.
		final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
		List<String> fileList = new ArrayList<String>();
		int[] index = new int[5];
		int count = 0;
		for(int i=1; i<=5; i++){
			String oldName = AppUtils.backupCsvName(i);
			String newName = AppUtils.backupDbName(i);
			File fileA = new File(MoneyUtils.appDirFile, oldName);
			File fileB = new File(MoneyUtils.appDirFile, newName);
			if(fileA.exists() || fileB.exists()){
				// put this file in the list
				count++;
				// index maps a list position to a slot number. With only slots 2 and 4 present,
				// count ends at 2 and index is {2, 4, 0, 0, 0}, so position 1 means slot 4.
				index[count-1] = i;
				Long fileLastModified;
				if(fileA.exists()){
					fileLastModified = new Long(fileA.lastModified());
				} else {
					fileLastModified = new Long(fileB.lastModified());
				}
				String lastEdit = 
						MoneyUtils.formatDateString(sdf1.format(new Date(
								fileLastModified.longValue())));
				fileList.add(getResources().getText(
						R.string.mainView_backup).toString() 
						+ i + "   "+"[" + lastEdit + "]");
			}
		}
		// this is the flag to show the 'Last Version'
		boolean lastExportCsvExist1 = false;
		// The rollback entry is added last, and only when either recovery file was modified today.
		// The check compares yyyy-MM-dd strings in the default time zone, so a file from yesterday
		// does not count.
		final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		if(AppUtils.recoveryCsvFile.exists()){
			String todayDate = sdf2.format(Calendar.getInstance().getTime());
			Long fileLastEdit = Long.valueOf(AppUtils.recoveryCsvFile.lastModified());
			String lastEdit = sdf2.format(new Date(fileLastEdit.longValue()));

			if(lastEdit.equals(todayDate)){
				lastExportCsvExist1 = true;
			}
		}
		// check whether the other recovery file was written today
		boolean lastExportCsvExist2 = false;
		if(AppUtils.recoveryDatabaseFile.exists()){
			final String todayDate = sdf2.format(Calendar.getInstance().getTime());
			final Long fileLastEdit = Long.valueOf(AppUtils.recoveryDatabaseFile.lastModified());
			final String lastEdit = sdf2.format(new Date(fileLastEdit.longValue()));

			if(lastEdit.equals(todayDate)){
				lastExportCsvExist2 = true;
			}
		}
		boolean lastCsvExist;
		if(lastExportCsvExist1 || lastExportCsvExist2){
			fileList.add(getResources().getText(
					R.string.mainView_optionsMenu_recovery_rollback).toString());
			lastCsvExist = true;
		} else {
			lastCsvExist = false;
		}
		final String[] fileNameList = new String[fileList.size()];
		for(int i=0; i<fileNameList.length; i++){
			fileNameList[i] = fileList.get(i);
		}
		// The listener receives the entry count, the rollback flag and the index map. When the
		// rollback entry exists it is at position fileList.size() - 1. With no slots and no recent
		// recovery file, the dialog opens with no items.
		final RestoreFileClickListener listener = new RestoreFileClickListener(this, 
				fileList.size(), lastCsvExist, index); 
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.mainView_optionsMenu_recovery_from_backup)
		.setItems(fileNameList, listener)
		.show();
	}

	/**
	 * A missing CSV file only shows a toast. Otherwise ExportChoiceClickListener gets the file and
	 * a choice of position 0 (overwrite all) or position 1 (keep both).
	 */
	public static void showCsvImportChoice(ImportExport activity, File csvFile){
		if(!csvFile.exists()){
			Toaster.showToast(R.string.mainVIew_toast_cant_find_csv_file, activity);
		} else {
			final MenuEntry[] option = new MenuEntry[]{
					new MenuEntry(activity.getString(R.string.overwrite_all), null, 0),
					new MenuEntry(activity.getString(R.string.keep_both), null, 0)
			};
			MenuItemAdapter ma = new MenuItemAdapter(activity, option);
			new AlertDialog.Builder(activity)
			.setTitle(R.string.mainView_confirm_overwrite_all_data)
			.setSingleChoiceItems(ma, -1, new ExportChoiceClickListener(activity, csvFile))
			.show();
		}
	}

	public static void showBackupConfirm(ImportExport activity, File backupFile){
		// A missing backup file only shows a toast. Otherwise ExportConfirmListener acts on the
		// file only after the user confirms overwriting all data.
		if(!backupFile.exists()){
			Toaster.showToast(R.string.mainView_toast_cant_find_backup_file, activity);
		} else {
			new AlertDialog.Builder(activity)
			.setTitle(R.string.mainView_reminder_title)
			.setMessage(R.string.mainView_confirm_overwrite_all_data)
			.setNegativeButton(R.string.CANCEL, null)
			.setPositiveButton(R.string.OK, new ExportConfirmListener(activity, backupFile))
			.show();
		}
	}

	// cloud upload
	public static CloudFile getCloudFile(ImportExport activity){
		// Static access to the private builder for code outside this class.
		return activity.buildCloudFile();
	}

	/**
	 * Builds a new signer on each call from the token and secret that handleOAuthIntent stored.
	 * Before any OAuth callback, both values are null.
	 */
	private CloudFile buildCloudFile(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final String token = prefs.getString("ACCESS_TOKEN", null);
		final String secret = prefs.getString("ACCESS_SECRET", null);
		CloudFile uploadFile = new CloudFile("anonymous", "anonymous");
		uploadFile.setTokenWithSecret(token, secret);		
		return uploadFile;
	}

	public final void showGoogleOverwriteDialog(){
		// Each of the four Google confirmations goes through runGoogleAction with a
		// GoogleDriveBackup mode constant and a message. The mode is passed on to
		// GoogleDriveLaunchListener.
		runGoogleAction(GoogleDriveBackup.modeGoogleUpload, R.string.mainView_confirm_overwrite_file);
	}

	public final void showDropboxUploadConfirm(){
		// When offline, this dialog and the Dropbox restore dialog are skipped without any
		// message.
		if(MoneyUtils.isNetworkConnected(ImportExport.this)){
			AlertDialog.Builder ad1 = new AlertDialog.Builder(ImportExport.this)
			.setTitle(R.string.mainView_reminder_title)
			.setMessage(R.string.mainView_optionsMenu_upload_to_dropbox)  
			.setNegativeButton(R.string.CANCEL, null)
			.setPositiveButton(R.string.OK, new DropboxSyncListener(this));
			ad1.show();
		}
	}

	public final void showGoogleUploadConfirm(){
		runGoogleAction(GoogleDriveBackup.modeDriveUpload,
				R.string.mainView_optionsMenu_upload_to_gdrive);
	}

	public final void showGoogleDownloadConfirm(){
		runGoogleAction(GoogleDriveBackup.modeGoogleDownload, R.string.mainView_confirm_overwrite_all_data);
	}

	public final void showDropboxRestoreConfirm(){
		if (MoneyUtils.isNetworkConnected(ImportExport.this)){
			AlertDialog.Builder ad2 = new AlertDialog.Builder(ImportExport.this)
			.setTitle(R.string.mainView_reminder_title)
			.setMessage(R.string.mainView_confirm_overwrite_all_data)
			.setNegativeButton(R.string.CANCEL, null)
			.setPositiveButton(R.string.OK, new DropboxRestoreListener(this));

			ad2.show();
		}
	}

	// check if an action is possible & run the action
	private void runGoogleAction(int actionMode, int confirmMessage){
		// Does nothing when offline. If Play services reports anything other than SUCCESS, the
		// library's error dialog is shown with request code 100, when one is provided. Only
		// SUCCESS leads to the confirm dialog.
		if(MoneyUtils.isNetworkConnected(ImportExport.this)){
			// check whether the device supports Google Play services
			final int availableCode = 
					GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if(availableCode!=ConnectionResult.SUCCESS){
				final Dialog errorDialog = 
						GooglePlayServicesUtil.getErrorDialog(availableCode, 
								ImportExport.this, 100);
				if (errorDialog != null) {
					errorDialog.show();
				}
			} else {
				new AlertDialog.Builder(ImportExport.this)
				.setTitle(R.string.mainView_reminder_title)
				.setMessage(confirmMessage)
				.setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK, 
						new GoogleDriveLaunchListener(ImportExport.this, actionMode))
				.show();
			}
		}

	}

	public final void showDriveDownloadConfirm(){
		runGoogleAction(GoogleDriveBackup.modeDriveDownload, R.string.mainView_confirm_overwrite_all_data);
	}

	/* Methods for Google Docs */
	public static ResourceIdXmlHandler fetchDocsFeed(ImportExport activity){
		// Static access to the private feed query for listeners outside this class.
		return activity.queryDocsFeed();
	}

	/**
	 * Asks the documents feed for entries whose title matches the fixed name exactly, and signs
	 * the request with the stored token. A 200 response is parsed by ResourceIdXmlHandler, whose
	 * isFound tells callers whether a match exists. Any other status, or any caught exception,
	 * returns null.
	 */
	private ResourceIdXmlHandler queryDocsFeed(){
		final HttpGet getDocsFeed5 = 
				new HttpGet("https://docs.google.com/feeds/default/private/full" +
						"?title=AndroMoney" +
						"&title-exact=true");
		getDocsFeed5.addHeader("Host", "docs.google.com");
		getDocsFeed5.addHeader("GData-Version", "3.0");
		CloudFile dumpFile = buildCloudFile();
		try {
			dumpFile.sign(getDocsFeed5);
			final HttpClient httpClient = new DefaultHttpClient();
			final HttpResponse response = httpClient.execute(getDocsFeed5);
			// The status code is logged at warn level on every call, not only on failure.
			Log.w("ana ==>", String.valueOf(response.getStatusLine().getStatusCode()));
			if(response.getStatusLine().getStatusCode()==200){
				
				InputStream is = response.getEntity().getContent();
			    final ResourceIdXmlHandler handler = new ResourceIdXmlHandler();
				final SAXParserFactory saxPF = SAXParserFactory.newInstance();
				final SAXParser saxP = saxPF.newSAXParser();
				final XMLReader xmlR = saxP.getXMLReader();
				// never load external entities
				xmlR.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xmlR.setContentHandler(handler);
				// read the data to the xml parser
				xmlR.parse(new InputSource(is));
				return handler;
			}
		} catch (final AuthException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (FeedException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void showExportDialog(final ImportExport context, 
			final File sourceFile,
			final int actionType, final int exportType){
		// actionType selects the flow: 0 export, 1 backup to a file, 2 email a database copy. For
		// 0 or 1 with an existing target file, the user confirms the overwrite first and
		// BackupConfirmListener2 continues. Type 2 never asks. For example, type 1 with no file
		// backs up at once and shows the success toast.
		if(sourceFile.exists() && actionType!=2){
			final AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context)
			.setTitle(R.string.mainView_reminder_title)
			.setMessage(R.string.mainView_confirm_overwrite_file)
			.setNegativeButton(R.string.CANCEL, null)
			.setPositiveButton(R.string.OK, 
					new BackupConfirmListener2(context, actionType, exportType, sourceFile));
			confirmBuilder.show();
		} else {
			// Export continues to the all/date-range choice with target 0.
			if(actionType==0){
				// do export
				context.showExportRangeChoice(0, exportType);
			} else if (actionType==1){
				DatabaseManager.getInstance().
					backupTo(sourceFile);
				Toaster.showToast(R.string.mainView_toast_backup_to_sd_ok, context);
			} else if (actionType==2) {
				// The database is written to sourceFile first, so the attachment holds the current
				// data.
				DatabaseManager.getInstance()
					.backupTo(sourceFile);
				// send the database by email
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AndroMoney DB");
				Log.d("File Path",sourceFile.getPath());
				// The attachment is a file URI built from the path. The chooser lets the user pick
				// the sending app.
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + sourceFile.getPath()));
				emailIntent.setType("application/x-adb");

				context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.app_name)));
			}
		}

	}

	/**
	 *  show export choice: all data or a date range
	 * @param actionTarget target of the export
	 * @param fileType type of the exported file
	 */
	public final void showExportRangeChoice(final int actionTarget, final int fileType){     

		// build the adapter
		final MenuEntry[] option = new MenuEntry[]{
				new MenuEntry(getString(R.string.all), 
						AppUtils.getScaledDrawable(R.drawable.select_all, this), 0),
				new MenuEntry(getString(R.string.date_range), 
						AppUtils.getScaledDrawable(R.drawable.periodic, this), 0)
		};        
		// The all-data and date-range options share code 0. ExportChoiceListener receives the
		// clicked position along with the target and file type.
		final MenuItemAdapter ma = new MenuItemAdapter(this, option);
		new AlertDialog.Builder(this)
		.setTitle(R.string.mainView_optionsMenu_export_to_file)
		.setSingleChoiceItems(ma, -1, new ExportChoiceListener(this, actionTarget, fileType))
		.show();
	}

	/**
	 * Show the date range dialog.
	 */
	public final void showDateRangeExport(final int actionTarget, final int exportType){

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The last range is stored as two yyyyMMdd strings, and each must be at least eight
		// characters or substring throws. Month digits 03, for example, become Calendar month
		// index 2, because Calendar counts months from 0.
		String stDate = prefs.getString(
				"CSV_ST_DATE_KEY", null);
		String enDate = prefs.getString(
				"CSV_EN_DATE_KEY", null);

		final TitleDate tileDate = 
				new TitleDate(this);
		if(stDate!=null && enDate!=null){
			int year1 = MoneyUtils.parseIntSafe(stDate.substring(0, 4));
			int month1 = MoneyUtils.parseIntSafe(stDate.substring(4, 6)) -1;
			int day1 = MoneyUtils.parseIntSafe(stDate.substring(6, 8));
			int year2 = MoneyUtils.parseIntSafe(enDate.substring(0, 4));
			int month2 = MoneyUtils.parseIntSafe(enDate.substring(4, 6)) -1;
			int day2 = MoneyUtils.parseIntSafe(enDate.substring(6, 8));
			// If either stored date is missing, the dialog keeps its own initial dates.
			tileDate.setDate(year1, month1, day1, year2, month2, day2);
		}
		tileDate.show();
		// The listener is attached after show(). DateRangeExportListener receives the preferences
		// together with the target and export type.
		tileDate.setListener(new DateRangeExportListener(this, 
				prefs, actionTarget, exportType));
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The analytics sessions opened here are closed in onStop, which keeps each session paired
		// with the activity's visible period.
		AnalyticsTracker.startSession(this, "YOUR_FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);
		AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
		// The event name is the class's simple name and the app name, joined by an underscore.
		AnalyticsTracker.logEvent(this.getClass().getSimpleName() + "_" + AppUtils.appName);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.endSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onPause(){
		// The ad is paused before super.onPause. The null check guards against adManager being
		// unset, since it is set only in onCreate.
		if(adManager!=null){
			adManager.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy(){
		if(adManager!=null){
			// The ad is destroyed before super.onDestroy, with the same null guard as in onPause
			// and onResume.
			adManager.destroy();
		}
		super.onDestroy();
	}
	
}
