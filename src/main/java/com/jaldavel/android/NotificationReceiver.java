/*
 * Handles alarm broadcasts according to the "msg" extra. A transaction-reminder alarm, or an
 * intent without that extra, reschedules reminders, starts a thread that posts notifications for
 * today's records and for payments due today, and then backs up. The backup writes a rotated
 * database file and pushes it to Dropbox and Google Drive. A daily-reminder alarm only runs the
 * daily reminder thread, and an auto-sync alarm only starts a sync. The context and dataManager
 * fields are set on the main thread and later read by the runnables on their own threads, so they
 * must be assigned before a thread starts.
 */
package com.jaldavel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.jaldavel.google.GoogleDriveUploadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.AppUtils;
import unnamed.DailyReminderPrefs;
import unnamed.DatabaseManager;
import unnamed.ClientHolder;
import unnamed.InvoiceTable;
import unnamed.Record;
import unnamed.GoogleAccountPrefs;
import unnamed.ReminderScheduler;
import unnamed.SyncTask2;
import unnamed.RecordSyncDb;
import unnamed.MoneyUtils;

public class NotificationReceiver extends BroadcastReceiver{
	Context context = null;
	DatabaseManager dataManager = null;

	/**
	 * Loads all records into the manager, then posts each kind of reminder whose preference allows
	 * it; both preferences count as on when unset.
	 */
	private Runnable transactionRunnable = new Runnable() {
		
		public void run() {
			if (dataManager !=null)
				dataManager.insertAllRecords();				
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("TRANSATION_REMINDER_KEY", true))
				notifyTransactions();
			if (prefs.getBoolean("PAY_DATE_REMINDER_KEY", true))
				notifyPayDates();
		}
		
		// Builds one notification listing today's records as "category - subcategory" pairs and
		// returns true if any exist. After appending index 10 it adds an ellipsis and stops, so at
		// most eleven pairs appear.
		boolean notifyTransactions(){
			boolean notified = false;
			if (dataManager !=null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String today = MoneyUtils.todayYyyyMmdd();
				
				Record[] reminder = dataManager.getRecordsBetween(today, today);
				
				if (reminder.length>0) {
					String message = "";
					for(int i=0;i<reminder.length;i++) {
						message += reminder[i].getCategoryName() + 
								" - " + reminder[i].getSubcategoryName() + " ";
						if (i>=10) {
							message += "....";
							break;
						}
					}
					// Id 1 is also used by the daily reminder, so either notification replaces the
					// other.
					AppUtils.showNotification(context, 1, message);
					notified = true;
				}

			}
			return notified;
		}
		
		void notifyPayDates(){
			
			if (dataManager !=null) {
				InvoiceTable invoices = dataManager.getAllPayments();
				int paymentLen = invoices.getSize();
				String today= MoneyUtils.todayYyyyMmdd();
				// day of month of today's date
				int todayUnit = MoneyUtils.parseIntSafe(today)%100;
				for(int i=0;i<paymentLen ;i++)				{
					// Compares each payment's total with today's day of month. For example, a date
					// string ending in 07 gives 7 after the remainder by 100, so it matches
					// payments whose total is 7. Each match's id is 1000 plus its index, which
					// keeps it apart from id 1.
					if (invoices.getTotal(i) == todayUnit) {
						AppUtils.showNotification(context, 1000+i, invoices.getName(i)+" " + 
								context.getResources().getString(R.string.pay_date_reminder));
					}
				}
			}
		}
	};

	private Runnable dailyRunnable = new Runnable() {
		public void run() {
			DailyReminderPrefs reminderPrefs = DailyReminderPrefs.getInstance(context);
			if (reminderPrefs.isReminderEnabled())
				handleDailyReminder(reminderPrefs.isReminderAtTime());

		}
		// With atTime set, the reminder is always posted and today is stored as the last launch
		// date. Otherwise it is posted when no date is stored, the stored date is not today, or
		// today has no records. Posting also stores today, so a later call on the same day posts
		// again only while today has no records.
		void handleDailyReminder(boolean atTime) {
			if (dataManager != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String today = MoneyUtils.todayYyyyMmdd();
				SharedPreferences.Editor edit = prefs.edit();
				if (atTime) {
					edit.putString("LAST_LAUNCH_DATE_KEY",today).apply();
					AppUtils.showNotification(context, 1, context.getString(R.string.daily_reminder_msg));
				}
				else {
					String lastLaunchDate = prefs.getString("LAST_LAUNCH_DATE_KEY", null);
					Record[] reminder = dataManager.getRecordsBetween(today, today);
				
					if ( (lastLaunchDate==null) || (!lastLaunchDate.equals(today)) || reminder.length==0) {
						edit.putString("LAST_LAUNCH_DATE_KEY",today).apply();
						AppUtils.showNotification(context, 1, context.getString(R.string.daily_reminder_msg));
					}
				}
			}
		}
	};

	@Override
	public void onReceive(Context ctx, Intent intent) {

		Bundle b = intent.getExtras();
		context = ctx;

		if(b != null && b.get("msg")!=null) {

			// This alarm reschedules every alarm before notifying, then continues past the checks
			// below to the backup.
			if(b.get("msg").equals(ctx.getResources().getString(R.string.alarm_transaction_reminder).toString())) {
				ReminderScheduler.scheduleAll(ctx);
				
				startTransactionNotifier();
			}
			
			// Daily-reminder and auto-sync alarms return early, so they never trigger a backup.
			if(b.get("msg").equals(ctx.getResources().getString(R.string.alarm_daily_reminder).toString())) {
				startDailyNotifier();
				return;
			} 
			
			if (b.get("msg").equals(ctx.getResources().getString(R.string.alarm_auto_sync).toString())) {
				autoSync(ctx);
				return;
			}
			
		} else {
			ReminderScheduler.scheduleAll(ctx);
			
			startTransactionNotifier();
		} 
		// Also reached when msg matches none of the three alarm strings, and then only the backup
		// runs.
		backupAndUpload();
		Log.e("AAAAAAAXXXX", "Recive!!!!!!");
	}

	/**
	 * The manager is stored in the shared field before the thread starts so that the runnable sees
	 * it; each call starts a new thread.
	 */
	void startTransactionNotifier() {
		dataManager = DatabaseManager.getInstance();
		new Thread(null, transactionRunnable, "TransactionNotifyingServiceX").start();
	}
	
	void startDailyNotifier() {
		dataManager = DatabaseManager.getInstance();
		new Thread(null, dailyRunnable, "DailyNotifyingServiceX").start();
	}
	
	void backupAndUpload() {
		// The backup goes into the app folder, which only a manual backup or export made so far.
		MoneyUtils.appDirFile.mkdirs();
		// A null result means no backup was made, so no upload is tried. Each upload has its own
		// catch, so a Dropbox failure still lets the Google Drive step run.
		File bakFile = AppUtils.rotateBackupFile(context, DatabaseManager.getInstance(), true);
		
		if (bakFile != null) {
			try {
				uploadToDropbox(bakFile);
			}
			catch (Exception e){}
			
			try {
				uploadToGoogleDrive(bakFile);
			}
			catch (Exception e){}
		}
	}
		
	/**
	 * Needs a network connection and an access token saved in private preferences; without either
	 * it returns silently. The token initializes the client in ClientHolder, and the upload runs
	 * on an AsyncTask.
	 */
	void uploadToDropbox(File bakFile) {
		if (bakFile!=null && MoneyUtils.isNetworkConnected(this.context)) {
			SharedPreferences mPrefs = context.getSharedPreferences("andromoney-dropbox", Context.MODE_PRIVATE);
	
			String authSuccess = mPrefs.getString("access-token", null);
			if (authSuccess == null) {
				return;
			}
			ClientHolder.init(authSuccess);
			DriveUploadTask uploader = new DriveUploadTask(ClientHolder.get(), bakFile);
			uploader.execute();
		}
	}

	/**
	 * Syncs only when the network is up, a Google account and token are stored, and the sync
	 * preference read from the database names that same account.
	 */
	public static void autoSync(Context context) {
		if ( ( MoneyUtils.isNetworkConnected(context)) ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String account = GoogleAccountPrefs.getGoogleMail(prefs);
			if (account!=null) {
				String accessKey = GoogleAccountPrefs.getGoogleToken(prefs);   
				DatabaseManager.TextTriple tt = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY",
						DatabaseManager.getInstance().getDatabase());
				if (tt!=null && tt.name.equals(account) && accessKey!=null) {
					new SyncTask2(
						account,context,null, false).execute();
				}
			}
		}
	}
	
	void uploadToGoogleDrive(File bakFile) {
		Intent intent = new Intent(context, GoogleDriveUploadService.class);
		// File is Serializable, so the backup path can travel in the intent as an extra.
		intent.putExtra("backup_file", bakFile);
		context.startService(intent);
	}

	/**
	 * Uploads the file to the Dropbox root under its own name in overwrite mode, so each upload
	 * replaces an earlier file of the same name.
	 */
	class DriveUploadTask extends AsyncTask<Void, Void, FileMetadata> {

		private DbxClientV2 driveService;
		File file;

		public DriveUploadTask(DbxClientV2 aService, File file) {
			driveService = aService;
			this.file = file;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected FileMetadata doInBackground(Void... arg0) {
			return uploadFile();
		}

		/**
		 * Returns null when the file is gone or the upload throws; the finally block closes the
		 * stream whenever it was opened.
		 */
		protected FileMetadata uploadFile() {
			FileMetadata response = null;
			InputStream is = null;
			if (file.exists()) {
				try {
					is = new FileInputStream(file);
					response = driveService.files().uploadBuilder(
									"/" + file.getName()).withMode(
									WriteMode.OVERWRITE).uploadAndFinish(is);

				} catch (DbxException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					if (is!=null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(FileMetadata result) {
			onDownloaded(result);
		}

		/**
		 * Empty hook that receives the upload result, which may be null.
		 */
		protected void onDownloaded(FileMetadata result) {
		}
	}
}
