/*
 * Signs in to a Google account and then runs one of four transfers, picked by the static syncMode
 * before the activity starts: upload a fresh database backup, download and restore that backup,
 * upload a CSV export converted to a Google document, or download such a document and import it.
 * onCreate reuses the account saved in shared preferences, or opens the account chooser with
 * request code 1. signInWithAccount then saves the account, rebuilds the shared Drive client and
 * dispatches on syncMode. The two uploads and the backup download run on plain threads and end in
 * dismissProgressAndFinish, which closes the activity if syncSucceeded was set and otherwise
 * offers a retry. The CSV import runs in DriveRestoreTask. Request code 2 returns from permission
 * screens raised by the Drive client and repeats the current syncMode step when access is granted.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.jaldavel.rpt.TitleDate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.GoogleAccountPrefs;
import unnamed.GoogleAuthTask;
import unnamed.MenuItem2;
import unnamed.MoneyUtils;
import unnamed.ProgressListener;
import unnamed.Toaster;

public class GoogleDriveBackupActivity extends Activity { 
	/**
	 * Static and replaced on every sign-in; each transfer method reads it, so signInWithAccount
	 * has to run before any of them.
	 */
	private static Drive driveService;
	private GoogleAccountCredential credential;
	ProgressDialog progressDialog;
	/**
	 * Written from worker threads and the restore task, and read on the UI thread to choose
	 * between finishing and the retry dialog; it stays false after any caught failure.
	 */
	boolean syncSucceeded = false;

	// 1: upload db backup to Google Drive, 2: download db backup from Google Drive,
	// 3: upload csv to Google Documents, 4: download csv from Google Documents
	public static int syncMode = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The download title is the default, so a syncMode outside 1 to 4 keeps it.
		String title = getResources().getString(R.string.mainView_optionsMenu_download_from_gdrive);
		if(syncMode==1) {
			title = getResources().getString(R.string.mainView_optionsMenu_upload_to_gdrive);
		}else if(syncMode==2) {
			title = getResources().getString(R.string.mainView_optionsMenu_download_from_gdrive);
		}else if(syncMode==3) {
			title = getResources().getString(R.string.mainView_optionsMenu_upload_to_google);
		}else if(syncMode==4) {
			title = getResources().getString(R.string.mainView_optionsMenu_download_from_google);
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.please_wait);
		progressDialog.setMessage(title);
		// Not cancelable, so it closes only through dismissProgressAndFinish.
		progressDialog.setCancelable(false);

		credential = GoogleAuthTask.buildCredential(this);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String accountName = GoogleAccountPrefs.getGoogleMail(sp);
		String authtoken = GoogleAccountPrefs.getGoogleToken(sp);
		// A saved account skips the chooser; the saved token is only stored again, because the
		// credential is selected by account name alone.
		if(accountName!=null) {
			signInWithAccount(accountName, authtoken);
		}else {
			try {
				// request code 1: choose account
				startActivityForResult(credential.newChooseAccountIntent(), 1);	
			}catch (Exception e) {
				// Here the activity is not finished; the toast is the only feedback.
				Toaster.showToast("No Support Google Account. Sorry!", this);
			}
		}
	}

	private void signInWithAccount(String accountName, String authtoken) {
		// save account info into shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Saving before the transfer lets the retry dialog find this account again without the
		// chooser.
		GoogleAccountPrefs.saveGoogleAccount(sp, accountName, authtoken);
		credential.setSelectedAccountName(accountName);
		// Rebuilt so that all later requests are authorized for the account just selected.
		driveService = createDriveService(credential);

		// Modes 1 and 2 start a transfer at once, while modes 3 and 4 first ask the user a
		// question.
		if(syncMode==1) {
			uploadBackupToDrive();
		}else if(syncMode==2) {
			downloadBackupFromDrive();
		}else if(syncMode==3) {
			showExportChoiceDialog();
		}else if(syncMode==4) {
			showOverwriteDialog();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		case 1:
			// A cancelled or empty chooser result closes the activity; an OK result without an
			// account name leaves it open and does nothing more.
			if (resultCode == RESULT_OK && data != null
			&& data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				String authtoken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
				if (accountName != null) {
					signInWithAccount(accountName, authtoken);
				}
			}else {
				this.finish();
			}
			break;

		/*
		 * Handle the result of 'UserRecoverableAuthIOException'. If the user
		 * grants the permission, the request is retried.
		 */
		case 2:
			// On a grant this repeats the syncMode step with the existing client and does not save
			// the account again; on a refusal the chooser opens again.
			if (resultCode == RESULT_OK) {
				if(syncMode==1) {
					uploadBackupToDrive();
				}else if(syncMode==2) {
					downloadBackupFromDrive();
				}else if(syncMode==3) {
					showExportChoiceDialog();
				}else if(syncMode==4) {
					showOverwriteDialog();
				}
			}else{
				startActivityForResult(credential.newChooseAccountIntent(), 1);
			}
			break;

		default:
			// Request codes other than 1 and 2 close the activity.
			this.finish();
			break;
		}
	}

	/**
	 * Holds the local file of the last upload and is used only to rebuild a java.io.File from its
	 * path.
	 */
	private static Uri backupUri;

	private void uploadBackupToDrive() {
		progressDialog.show();
		Thread th = new Thread(new Runnable() {
			public void run() {
				com.google.api.services.drive.model.File res = null;
				try {
					// A new backup is written before each upload, so the remote copy always
					// matches the current database.
					DatabaseManager.getInstance().backupTo(MoneyUtils.backupDbFile);
					backupUri = Uri.fromFile(MoneyUtils.backupDbFile);
					File db = new File(backupUri.getPath());
					FileContent mediaContent = new FileContent("application/x-adb", db);
					// Matches the exact title among files that are not trashed; the title is
					// quoted inside the query string.
					FileList request = driveService.files().list().setQ("title = '"+MoneyUtils.backupDbFile.getName()+"'" + " and trashed = false").execute();
					List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>(1);  
					result.addAll(request.getItems()); 
					// Every match gets the same content, and res keeps the last update. With no
					// match, one new file is inserted under the local file's name.
					if(result.size()>0) {
						for(com.google.api.services.drive.model.File tmp:result) {
							// The current metadata is fetched and sent back unchanged as the
							// update body, so only the content is replaced.
							com.google.api.services.drive.model.File file = driveService.files().get(tmp.getId()).execute();
							res = driveService.files().update(tmp.getId(), file, mediaContent).execute();
						}
					}else {
						com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
						body.setTitle(db.getName());
						body.setMimeType("application/x-adb");
						res = driveService.files().insert(body, mediaContent).execute();
					}
					if (res != null) {
						showToast(getResources().getString(R.string.mainView_toast_upload_to_gdrive_ok));
						syncSucceeded = true;
					}
				} catch (UserRecoverableAuthIOException e) {
					// The permission screen answers through request code 2, which runs this upload
					// again if access is granted.
					startActivityForResult(e.getIntent(), 2);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					dismissProgressAndFinish();
				}
			}
		});
		th.start();
	}
	
	public void showExportChoiceDialog() {
		// The list index is the `which` value in onClick: 0 exports all records and 1 asks for a
		// date range first.
		MenuItem2[] fileMenuItems = new MenuItem2[] { 
				new MenuItem2(getString(R.string.all), AppUtils.getScaledDrawable(R.drawable.select_all, this), 0), 
				new MenuItem2(getString(R.string.date_range), AppUtils.getScaledDrawable(R.drawable.periodic, this), 0), 
		};
		
		RecordFragment.MenuAdapter adapter = new RecordFragment.MenuAdapter(this, fileMenuItems);

		new AlertDialog.Builder(this)
		.setTitle(R.string.mainView_optionsMenu_export_to_file)
		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: 
					// A null range asks exportCsv for every record.
					uploadCsvExport(null);
					break;
				case 1: 
					// The dialog closes right away; the upload starts later, from the date
					// picker's callback.
					pickExportDateRange();
					break;
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	public void showOverwriteDialog() {
		// Index 0 runs DriveRestoreTask with overwrite true and index 1 with false; the flag goes
		// straight to importCsv.
		MenuItem2[] overwriteMenuItems = new MenuItem2[] { 
				new MenuItem2(getString(R.string.overwrite_all), null, 0), 
				new MenuItem2(getString(R.string.keep_both), null, 0), 
		};
		
		RecordFragment.MenuAdapter adapter = new RecordFragment.MenuAdapter(this, overwriteMenuItems);

		new AlertDialog.Builder(this)
		.setTitle(R.string.mainView_confirm_overwrite_all_data)
		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: {
				DriveRestoreTask restoreTask =
						new DriveRestoreTask(true);
				restoreTask.execute();
				  }
				break;
			case 1: {
				DriveRestoreTask restoreTask =
						new DriveRestoreTask(false);
				restoreTask.execute();
			  }
				break;
			}
			dialog.dismiss();
		}
	}).show();
}

	public void pickExportDateRange() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Read back as the eight-digit yyyyMMdd strings written by the listener below, so the
		// picker opens on the last range used.
		String stDate = prefs.getString("CSV_ST_DATE_KEY", null);
		String enDate = prefs.getString("CSV_EN_DATE_KEY", null);
		TitleDate titleDate = new TitleDate(this);
		if(stDate!=null && enDate!=null) {
			// Characters 0 to 4 are the year, 4 to 6 the month and 6 to 8 the day; the month is
			// lowered by one because the picker counts months from zero.
			titleDate.setDate(MoneyUtils.parseIntSafe(stDate.substring(0, 4)), MoneyUtils.parseIntSafe(stDate.substring(4, 6))-1, MoneyUtils.parseIntSafe(stDate.substring(6, 8)), 
					MoneyUtils.parseIntSafe(enDate.substring(0, 4)), MoneyUtils.parseIntSafe(enDate.substring(4, 6))-1, MoneyUtils.parseIntSafe(enDate.substring(6, 8)) );
		}
		titleDate.showDatePicker();
		titleDate.setListener(new TitleDate.DateChangeListener() {
			@Override
			public void onDatesChanged(int year, int monthOfYear, int dayOfMonth, int dateEndYear, int dateEndMonthOfYear, int dateEndDayOfMonth) {
				// The month is raised by one back to calendar form. For example, monthOfYear 2 and
				// day 5 give year*10000 + 300 + 5, so month and day each fill two digits.
				String stDate = ((year*10000) + ((monthOfYear+1)*100) + dayOfMonth) + "";
				String enDate = ((dateEndYear*10000) + ((dateEndMonthOfYear+1)*100) + dateEndDayOfMonth) + "";
				MoneyUtils.DateRange range = new MoneyUtils.DateRange(stDate, enDate);
				// Saved before uploading, so the next pick opens on this range even if the upload
				// fails.
				prefs.edit().putString("CSV_ST_DATE_KEY", stDate).commit();
				prefs.edit().putString("CSV_EN_DATE_KEY", enDate).commit();
				uploadCsvExport(range);
			}
			@Override
			public void onTitleClicked() {
			}
		});
	}
	
	private void uploadCsvExport(final MoneyUtils.DateRange dateRange) {
		progressDialog.show();
		Thread th = new Thread(new Runnable() {
			public void run() {
				com.google.api.services.drive.model.File res = null;
				try {
					// The export goes to AppUtils.appDir, and that same path is the file uploaded
					// below.
					DatabaseManager.getInstance().exportCsv(AppUtils.appDir, 4, dateRange);
					backupUri = Uri.fromFile(AppUtils.appDir);
					File db = new File(backupUri.getPath());
					FileContent mediaContent = new FileContent("application/csv", db);
					// Same title lookup as the backup upload, but with the CSV file's name.
					FileList request = driveService.files().list().setQ("title = '"+AppUtils.appDir.getName()+"'" + " and trashed = false").execute();
					List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>(1);  
					result.addAll(request.getItems()); 
					if(result.size()>0) {
						for(com.google.api.services.drive.model.File tmp:result) {
							res = tmp;
							com.google.api.services.drive.model.File file = driveService.files().get(tmp.getId()).execute();
							try {
								// setConvert(true) asks Drive to store the CSV as a converted
								// Google document.
								res = driveService.files().update(tmp.getId(), file, mediaContent).setConvert(true).execute();
							}catch (Exception e) {
								// replace the remote file when it cannot be updated
								deleteDriveFile(driveService, tmp.getId());
								com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
								body.setTitle(db.getName());
								body.setMimeType("text/csv");
								res = driveService.files().insert(body, mediaContent).setConvert(true).execute();
							}
						}
					}else {
						// No file with that title exists yet, so one is created with the text/csv
						// type and converted on upload.
						com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
						body.setTitle(db.getName());
						body.setMimeType("text/csv");
						res = driveService.files().insert(body, mediaContent).setConvert(true).execute();
					}
					if (res != null) {
						showToast(getResources().getString(R.string.mainView_toast_upload_to_google_documents_ok));
						syncSucceeded = true;
					}
				} catch (UserRecoverableAuthIOException e) {
					startActivityForResult(e.getIntent(), 2);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					dismissProgressAndFinish();
				}
			}
		});
		th.start();

	}

	/**
	 * Dialogs and finish() are touched only on the UI thread, and any exception raised there is
	 * ignored.
	 */
	private void dismissProgressAndFinish() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					if(progressDialog!=null) {
						progressDialog.dismiss();			
					}
					if(syncSucceeded) {
						finish();
					}else {
						showRetryDialog();
					}
				}
				catch (Exception e) { }
			}
		});
	}
	
	/**
	 * YES signs in again with the saved account, which repeats the syncMode step, or opens the
	 * chooser when no account is saved. NO and back both close the activity.
	 */
	void showRetryDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.mainView_reminder_title)
		.setMessage(R.string.retry_message)
		.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String accountName = GoogleAccountPrefs.getGoogleMail(sp);
				String authtoken = GoogleAccountPrefs.getGoogleToken(sp);
				if(accountName!=null) {
					signInWithAccount(accountName, authtoken);
				}else {
					startActivityForResult(credential.newChooseAccountIntent(), 1);
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
	
	/**
	 * The credential makes every request on this client authorized for the selected account.
	 * The client talks to the server setting's host.
	 */
	private Drive createDriveService(GoogleAccountCredential credential) {
		// Built from an Android HTTP transport, a Gson JSON factory and the credential; a slash is
		// appended after the host returned by serverUrl.
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setRootUrl(MoneyUtils.serverUrl(this, "https://www.googleapis.com") + "/").build();
	}

	public void showToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Uses the application context, so the toast does not rely on this activity
				// staying open.
				Toaster.showToast(message, getApplicationContext());
			}
		});
	}

	private void downloadBackupFromDrive() {
		progressDialog.show();
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					// Only the first match is downloaded when several files share the title.
					FileList request = driveService.files().list().setQ("title = '"+MoneyUtils.backupDbFile.getName()+"'" + " and trashed = false").execute();
					List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>(1);  
					result.addAll(request.getItems()); 
					if(result.size()>0) {
						com.google.api.services.drive.model.File file = result.get(0);
						// openDownloadStream returns null when its request fails, and that value
						// is passed straight to copyStreamToFile.
						InputStream is = openDownloadStream(driveService, file);
						MoneyUtils.copyStreamToFile(MoneyUtils.backupDbFile, is);
						// The downloaded file replaces the local backup file, and that file is
						// then restored into the database before the flags are set.
						DatabaseManager.getInstance().restoreBackup(MoneyUtils.backupDbFile);
						MoneyUtils.enabledFlag = true;
						MoneyUtils.defaultFlag = true;
						showToast(getResources().getString(R.string.mainView_toast_download_from_gdrive_ok));
						syncSucceeded = true;
					} else {
						// A missing remote backup still counts as success, so the activity closes
						// after this toast instead of offering a retry.
						showToast(getResources().getString(R.string.mainVIew_toast_cant_find_db_file_in_gdrive));
						syncSucceeded = true;
					}
				} catch (UserRecoverableAuthIOException e) {
					startActivityForResult(e.getIntent(), 2);
				} catch (IOException e) {
					e.printStackTrace();
				}  catch (Exception e) {
					// Any other exception is only printed, and syncSucceeded stays false, so the
					// retry dialog follows.
					System.out.println(e.toString());
				} finally {
					dismissProgressAndFinish();
				}

			}
		});
		th.start();
	}
	
	/**
	 * onPreExecute shows a horizontal progress dialog on the UI thread, doInBackground downloads
	 * the CSV and imports it, import progress moves the bar, and onPostExecute chooses between
	 * finishing and the retry dialog.
	 */
	class DriveRestoreTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * The task's own dialog, separate from the activity field of the same name.
		 */
		ProgressDialog progressDialog;
		boolean overwrite = true;

        public DriveRestoreTask(boolean overwrite) {
        	super();
        	this.overwrite = overwrite;
        }

        @Override
        protected void onPreExecute() {
        	String title = getResources().getString(R.string.mainView_optionsMenu_download_from_google);
    		progressDialog = new ProgressDialog(GoogleDriveBackupActivity.this);
    		progressDialog.setTitle(R.string.db_task_restore_title);
    		progressDialog.setMessage(title);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		progressDialog.setCancelable(false);
    		progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return restoreInBackground();
        }

        protected Boolean restoreInBackground() {
			try {
				// Looks up the same title that the CSV upload writes.
				FileList request = driveService.files().list().setQ("title = '"+AppUtils.appDir.getName()+"'" + " and trashed = false").execute();
				List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>(1);  
				result.addAll(request.getItems()); 
				if(result.size()>0) {
					com.google.api.services.drive.model.File file = result.get(0);
					InputStream is = openDownloadStream(driveService, file);
					// The download overwrites the local CSV file, which is then imported from that
					// path.
					MoneyUtils.copyStreamToFile(AppUtils.appDir, is);

					ProgressListener listener = new ProgressListener() {
						@Override
						public void onProgress(int size, int read) {
							// publishProgress passes (size, read) to the UI thread as values[0]
							// and values[1].
							publishProgress(size, read);
						}
					};
					DatabaseManager.getInstance().importCsv(AppUtils.appDir, listener, overwrite);
					MoneyUtils.enabledFlag = true;
					MoneyUtils.defaultFlag = true;
					syncSucceeded = true;
					return true;
				} else {
					// No remote file: the task returns false but sets syncSucceeded, which lets
					// showRestoreResult tell "not found" apart from a failure.
					syncSucceeded = true;
					return false;
				}
			} catch (UserRecoverableAuthIOException e) {
				startActivityForResult(e.getIntent(), 2);
			} catch (IOException e) {
				e.printStackTrace();
			}  catch (Exception e) {
				System.out.println(e.toString());
			} 
			// Reached only after a caught exception; false with syncSucceeded still false leads to
			// the retry dialog.
			return false;
		}

        @Override
        protected void onProgressUpdate(Integer... values) {
        	updateProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	showRestoreResult(result);
        }

        protected void updateProgress(Integer... values) {
        	// Values of zero or less are ignored, so, for example, (0, 120) moves the bar to 120
        	// and keeps the old maximum.
        	if (values[0] > 0) {
        		progressDialog.setMax(values[0]);
        	}
        	if (values[1] > 0) {
        		progressDialog.setProgress(values[1]);
        	}
        }

        protected void showRestoreResult(Boolean result) {
        	progressDialog.dismiss();
        	// Three outcomes: imported gives a toast and finish, failed gives the retry dialog,
        	// and not found gives a toast and finish.
        	if (result) {
    			Toaster.showToast(R.string.mainView_toast_download_from_google_documents_ok, GoogleDriveBackupActivity.this);
        		finish();
        	} else {
        		if(!syncSucceeded) {
        			showRetryDialog();
        		}else {
        			Toaster.showToast(R.string.mainVIew_toast_cant_find_csv_file_in_google_documents, GoogleDriveBackupActivity.this);
        			finish();
        		}
        	}
        }
    }

	private InputStream openDownloadStream(Drive service, com.google.api.services.drive.model.File file) {
		InputStream stream = null;
		// Files with a direct download URL are fetched as stored; other files are exported as CSV
		// through the document feed, keyed by file id.
		if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
			try {
				GenericUrl genericUrl = new GenericUrl(file.getDownloadUrl());
				// The request comes from the Drive client's factory, so the credential authorizes
				// it.
				HttpRequest request = service.getRequestFactory().buildGetRequest(genericUrl);
				HttpResponse httpResponse = request.execute();
				stream = httpResponse.getContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// no direct download link: export the document as csv
			String urlString = MoneyUtils.serverUrl(this, "https://docs.google.com") + "/feeds/download/spreadsheets/Export?key=" + file.getId()+ "&exportFormat=csv";
			try {
				GenericUrl genericUrl = new GenericUrl(urlString);
				HttpRequest request = service.getRequestFactory().buildGetRequest(genericUrl);
				HttpResponse httpResponse = request.execute();
				stream = httpResponse.getContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Null when either request throws.
		return stream;
	}
	/**
	 * Errors are only printed, so the caller goes on as if the delete worked.
	 */
	private static void deleteDriveFile(Drive service, String fileId) {
		try {
			service.files().delete(fileId).execute();
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
		}
	}
}
