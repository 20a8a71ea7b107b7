/*
 * Runs one Google Drive operation, chosen by the static mode before the activity starts. It finds
 * or asks for a Google account, builds a Drive client with it, and then either starts a background
 * upload or download thread or shows a dialog that leads to an export or an overwrite choice. The
 * account name is kept in default shared preferences both in plain form and encrypted under a
 * freshly generated key, and it is reused only when the two match. The Drive client, the pending
 * Uri and the mode are static, so worker tasks and listeners reach them through the static
 * accessors. Results come back to the UI thread through runOnUiThread with helper runnables.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.jaldavel.rpt.TitleDate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import unnamed.AesCipher;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.ApplyRunnable;
import unnamed.BackupDialogClickListener;
import unnamed.MoneyUtils.DateRange;
import unnamed.DateRangeListener;
import unnamed.DownloadDbTask;
import unnamed.DriveAccountChooseClickListener;
import unnamed.DriveBackupCancelListener;
import unnamed.DriveBackupFinishClickListener;
import unnamed.ExportDialogClickListener;
import unnamed.FinishRunnable;
import unnamed.MenuItemAdapter;
import unnamed.MenuOption;
import unnamed.Toaster;
import unnamed.UploadCsvTask;
import unnamed.UploadDbTask;

public class GoogleDriveBackup extends Activity
{
	/**
	 * Static, so code with no reference to the activity can set and read it through the two
	 * accessors below.
	 */
	private static Uri pendingUri;
	private GoogleAccountCredential credential;
	/**
	 * Rebuilt by useAccount on every account selection and shared with the worker tasks through
	 * getDriveService; it stays null until an account has been used.
	 */
	private static Drive driveService;
	public static int modeDriveUpload = 1;
	public static int modeDriveDownload = 2;
	public static int modeGoogleUpload = 3;
	public static int modeGoogleDownload = 4;
	/**
	 * Read in onCreate, useAccount and onActivityResult, so it must be set before the activity
	 * starts; a value matching none of the four constants runs no action and keeps the
	 * download-from-Drive title.
	 */
	public static int mode = modeDriveUpload;
	/**
	 * Preference keys for the encrypted account, the plain account name and the random key that
	 * saveAccount writes and loadAccount checks.
	 */
	private static String accountKey = "GOOGLE_ACCCOUNT_KEY";
	private static String mailKey = "GOOGLE_MAIL_KEY";
	private static String randomKey = "GOOGLE_RANDOM_KEY";
	/**
	 * Created in onCreate and shown just before each worker thread starts; it is not cancelable,
	 * so it stays up until code dismisses it.
	 */
	public ProgressDialog progressDialog;
	public boolean sessionStarted = false;
	
	public static void setPendingUri(Uri uri)
	{
		pendingUri = uri;
	}
	
	public static Uri getPendingUri()
	{
		return pendingUri;
	}
	
	public static Drive getDriveService()
	{
		return driveService;
	}
	
	public static GoogleAccountCredential getCredential(GoogleDriveBackup instance)
	{
		return instance.credential;
	}
	
	/**
	 * Each call generates a new random id, stores it, then stores the account encrypted with that
	 * id and the plain name beside it; a null preferences object writes nothing.
	 */
	public static void saveAccount(SharedPreferences sharedPreferences, String account)
	{
		if(sharedPreferences != null)
		{
			String randomString = MoneyUtils.generateId();
			sharedPreferences.edit().putString(randomKey, randomString).commit();
			sharedPreferences.edit().putString(accountKey, AesCipher.encrypt(account, randomString)).commit();
			sharedPreferences.edit().putString(mailKey, account).commit();
		}
	}
	
	/**
	 * Removes all three keys, after which loadAccount returns null and onCreate shows the account
	 * chooser again.
	 */
	public static void clearAccount(SharedPreferences sharedPreferences)
	{
		sharedPreferences.edit().remove(randomKey).commit();
		sharedPreferences.edit().remove(accountKey).commit();
		sharedPreferences.edit().remove(mailKey).commit();
	}
	
	/**
	 * Returns null if the preferences are null or any of the three keys is missing, or if
	 * decrypting with the stored id does not give back the stored plain name.
	 */
	public static String loadAccount(SharedPreferences sharedPreferences)
	{
		String account = null;
		if(sharedPreferences != null)
		{
			String encryptedAccount = sharedPreferences.getString(accountKey, null);
			String mail = sharedPreferences.getString(mailKey, null);
			String randomString = sharedPreferences.getString(randomKey, null);
			if(encryptedAccount != null && mail != null && randomString != null)
			{
				String decryptedAccount = AesCipher.decrypt(encryptedAccount, randomString);
				if(decryptedAccount.equals(mail))
				{
					account = decryptedAccount;
				}
			}
		}
		
		return account;
	}
	
    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        // The title defaults to the download-from-Drive string, is replaced for each recognized
        // mode, and becomes the progress dialog's message.
        String title = getResources().getString(R.string.mainView_optionsMenu_download_from_gdrive);
        if(mode == modeDriveUpload)
        {
        	title = getResources().getString(R.string.mainView_optionsMenu_upload_to_gdrive);
        }
        else if(mode == modeDriveDownload)
        {
        	title = getResources().getString(R.string.mainView_optionsMenu_download_from_gdrive);
        }
        else if(mode == modeGoogleUpload)
        {
        	title = getResources().getString(R.string.mainView_optionsMenu_upload_to_google);
        }
        else if(mode == modeGoogleDownload)
        {
        	title = getResources().getString(R.string.mainView_optionsMenu_download_from_google);
        }
        progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.please_wait);
		progressDialog.setMessage(title);
		progressDialog.setCancelable(false);
        
        // A saved account skips the chooser; otherwise the chooser's result arrives in
        // onActivityResult under request code 1.
        List<String> scopes = Arrays.asList(DriveScopes.DRIVE);
        credential = GoogleAccountCredential.usingOAuth2(this, scopes);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String lastAccount = loadAccount(sharedPreferences);
        if(lastAccount != null)
        {
        	useAccount(lastAccount);
        }
        else
        {
        	try
     		{
        		startActivityForResult(credential.newChooseAccountIntent(), 1);
     		}
     		catch(Exception e)
     		{
     			// If the chooser intent cannot be built or started, only a toast is shown and the
     			// activity is not finished here.
     			Toaster.showToast("No Support Google Account. Sorry!", this);
     		}
        }
        
    }
    
    @Override
	public void onResume()
	{
		super.onResume();
		
		//Lock screen orientation
 		SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
 		// Auto rotation counts as on when the setting was never stored; when it is off the
 		// activity uses the no-sensor orientation mode.
 		boolean autoRotate = appSettings.getBoolean("SCREEN_ORIENTATION_KEY", true);
 		if(autoRotate)
 		{
 			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
 		}
 		else
 		{
 			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
 		}
	}
	
	/**
	 * Gives helper classes that hold a GoogleDriveBackup a way to run the private account flow.
	 */
	public static void useAccountFor(GoogleDriveBackup app, String account)
	{
		app.useAccount(account);
	}
    
    private void useAccount(String accountName)
    {
    	
    	// Saving on every selection regenerates the random key, so the stored encrypted value
    	// matches the latest chosen account.
    	saveAccount(PreferenceManager.getDefaultSharedPreferences(getBaseContext()), accountName);
    	credential.setSelectedAccountName(accountName);
    	// The client is built after the credential's account is set, so its requests authorize as
    	// that account; it replaces any earlier static client.
    	driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
    	// Drive upload starts the database upload thread, Drive download starts the database
    	// download thread, Google upload opens the export choice, and Google download opens the
    	// overwrite choice.
    	if(mode == modeDriveUpload)
		{
			runDriveTask();
		}
		else if(mode == modeDriveDownload)
		{
			runGoogleTask();
		}
		else if(mode == modeGoogleUpload)
    	{
			exportToFile();
    	}
		else if(mode == modeGoogleDownload)
    	{
			confirmOverwrite();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
        case 1:
          // Receiving a result from the AccountPicker
          if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if(accountName != null)
            {
			  useAccount(accountName);
				 
            }
          }
          else 
        	  finish();
          break;
        case 2:
          // On success, request code 2 repeats the mode's action; any other result returns to the
          // account chooser instead of finishing.
          if (resultCode == Activity.RESULT_OK) 
          {
        	  if(mode == modeDriveUpload)
          	  {
        		  runDriveTask();
          	  }
        	  else if(mode == modeDriveDownload)
        	  {
        		  runGoogleTask();
        	  }
        	  else if(mode == modeGoogleUpload)
        	  {
        		  exportToFile();
        	  }
        	  else if(mode == modeGoogleDownload)
        	  {
        		  confirmOverwrite();
        	  }
          }
          else 
          {
        	  startActivityForResult(credential.newChooseAccountIntent(), 1);
          }
          break;
        default:
        	// Unknown request codes end the activity.
        	finish();
        	break;
      }
    }
    
    
    private void runDriveTask()
    {
    	// The dialog is shown on the UI thread before the worker starts, and the task receives
    	// this activity so it can report back.
    	progressDialog.show();
    	new Thread(new UploadDbTask(this)).start();
    }
    
    private void exportToFile()
	{
		// Offers two choices, all data or a date range, handled by ExportDialogClickListener; -1
		// means no item starts selected.
		String labels[] = {getString(R.string.all), getString(R.string.date_range)};
		
		Drawable icons[] = {AppUtils.getScaledDrawable(R.drawable.select_all, this),
				AppUtils.getScaledDrawable(R.drawable.periodic, this)};
		
		MenuOption list[] = new MenuOption[2];
		list[0] = new MenuOption(labels[0], icons[0], 0);
		list[1] = new MenuOption(labels[1], icons[1], 0);
		
		MenuItemAdapter adapter = new MenuItemAdapter(this, list);
		AlertDialog.Builder chooseFileType = new AlertDialog.Builder(this);
		chooseFileType.setTitle(R.string.mainView_optionsMenu_export_to_file)
		.setSingleChoiceItems(adapter, -1, new ExportDialogClickListener(this))
		.show();
	}
    
    private void confirmOverwrite()
    {
    	// Same dialog shape as exportToFile but without icons; BackupDialogClickListener handles
    	// the overwrite-all or keep-both choice.
    	String labels[] = {getString(R.string.overwrite_all), getString(R.string.keep_both)};
		
		Drawable icons[] = {null, null};
		
		MenuOption list[] = new MenuOption[2];
		list[0] = new MenuOption(labels[0], icons[0], 0);
		list[1] = new MenuOption(labels[1], icons[1], 0);
		
		MenuItemAdapter adapter = new MenuItemAdapter(this, list);
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setTitle(R.string.mainView_confirm_overwrite_all_data)
		.setSingleChoiceItems(adapter, -1, new BackupDialogClickListener(this))
		.show();
    }
    
    public final void showDatePicker()
    {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Stored range strings are read as yyyyMMdd: characters 0-4 give the year, 4-6 the month
		// and 6-8 the day, so each must be at least eight characters long or substring throws.
		String csvFromDate = sharedPreferences.getString("CSV_ST_DATE_KEY", null);
		String csvToDate = sharedPreferences.getString("CSV_EN_DATE_KEY", null);
    	TitleDate dialog_TitleDate = new TitleDate(this);
    	if(csvFromDate != null && csvToDate != null)
		{
    		// The month is passed one lower, so a stored month of 03 becomes 2; if either stored
    		// date is absent, the dialog keeps its own defaults.
    		dialog_TitleDate.setDate(MoneyUtils.parseIntSafe(csvFromDate.substring(0, 4)), 
    					MoneyUtils.parseIntSafe(csvFromDate.substring(4, 6))-1, 
    					MoneyUtils.parseIntSafe(csvFromDate.substring(6, 8)),
    					MoneyUtils.parseIntSafe(csvToDate.substring(0, 4)), 
    					MoneyUtils.parseIntSafe(csvToDate.substring(4, 6))-1, 
    					MoneyUtils.parseIntSafe(csvToDate.substring(6, 8))
    					);
		}
		dialog_TitleDate.show();
    	// The listener receives the same preferences object the stored range was read from.
    	dialog_TitleDate.setListener(new DateRangeListener(this, sharedPreferences));
    }
   
    public static void startTask(GoogleDriveBackup app, DateRange dateRange)
    {
    	// Shows the shared progress dialog and then runs the CSV upload for the given range on a
    	// new thread; the dialog call needs the UI thread.
    	app.progressDialog.show();
    	new Thread(new UploadCsvTask(app, dateRange)).start();
    }
    
    public static void notifyFailure(GoogleDriveBackup app)
    {
    	// Posts FinishRunnable to the UI thread, so a worker thread can call this directly.
    	app.runOnUiThread(new FinishRunnable(app));
    }
    
    public final void showRetryDialog()
    {
    	// No leads to the finish listener, Yes to the account-choose listener, and backing out of
    	// the dialog to the cancel listener.
    	new AlertDialog.Builder(this)
		.setTitle(R.string.mainView_reminder_title)
		.setMessage(R.string.retry_message)
		.setNegativeButton(R.string.NO, new DriveBackupFinishClickListener(this))
		.setPositiveButton(R.string.YES, new DriveAccountChooseClickListener(this))
		.setOnCancelListener(new DriveBackupCancelListener(this))
		.show();
    }
    
    public final void showMessage(String message)
    {
    	// Posts the message through ApplyRunnable on the UI thread, so worker tasks can call it.
    	runOnUiThread(new ApplyRunnable(this, message));
    }
    
    private void runGoogleTask()
    {
    	// Follows the same pattern as runDriveTask but starts the database download task.
    	progressDialog.show();
    	new Thread(new DownloadDbTask(this)).start();
    }
    
    /**
     * Returns an open stream that the caller reads and closes, or null when the request failed.
     */
    public static InputStream downloadContent( Drive service, File file )
    {
       
        return openDownloadStream( service, file );
    }
    
    private static InputStream openDownloadStream( Drive service, File metaDataFile )
    {
    	InputStream inputStream = null;
    	
		 
    	// A non-empty download URL is fetched directly through the client's authorized request
    	// factory.
    	if( metaDataFile.getDownloadUrl() != null && metaDataFile.getDownloadUrl().length() > 0 )
    	{
    		try
    		{
    			HttpResponse resp = service.getRequestFactory().buildGetRequest(new GenericUrl(metaDataFile.getDownloadUrl())).execute();
    			inputStream = resp.getContent();
    		}
    		catch( Exception e )
    		{
    			// Failures are only printed, which leaves inputStream null for the caller to
    			// check.
    			e.printStackTrace();
    		}
    	}
    	else
    	{
    		// No direct download URL: export the spreadsheet as CSV
    		String downloadUrl = "https://docs.google.com/feeds/download/spreadsheets/Export?key="+metaDataFile.getId()+"&exportFormat=csv";
    		// The export URL goes through the same authorized request factory, so it uses the
    		// selected account's credential.
    		try
    		{
    			HttpResponse resp = service.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl)).execute();
    			inputStream = resp.getContent();
    		}
    		catch( Exception e )
    		{
    			e.printStackTrace();
    		}
    	}
    	
    	return inputStream;
    }
    
    /**
     * Deletes the file by id; an IOException is printed and swallowed, so callers cannot tell
     * whether the file was removed.
     */
    public static void deleteFile(Drive service, String fileId) 
	{
		try
		{
			service.files().delete(fileId).execute();
		}
		catch(IOException ioException)
		{
			System.out.println("An error occurred: " + ioException);
 			 
		}
	}
}
