/*
 * Keeps one shared instance that runs downloads one at a time on a background thread and, when the
 * app isn't in the foreground, shows a notification about the records the download changed. The
 * downloader fills the static syncData, deletedRecords and updatedRecords through setSyncData and
 * loadUpdatedRecords, and the notification reads those lists. The first run syncs only when the
 * account is authorized; later runs skip that check.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    /**
     * Up to five records named in the latest delete list, looked up before they are removed;
     * rebuilt on each setSyncData call.
     */
    public static List<Record> deletedRecords;
    /**
     * Up to five records named in the stored update list, looked up after the download finished.
     */
    public static List<Record> updatedRecords;
    private static SyncManager instance;
    public static JSONObject syncData = null;
    /**
     * False until a run finds the account authorized; from then on runs sync without checking.
     */
    private boolean autoSync = false;
    private DatabaseManager syncClient;
    private String serverUrl;
    private String deviceId;
    private final SerialTaskThread worker;

    private SyncManager(DatabaseManager syncClient, String serverUrl, String deviceId) {
        this.syncClient = syncClient;
        this.serverUrl = serverUrl;
        this.deviceId = deviceId;
        worker = new SerialTaskThread("SyncDownloadManager");
        worker.start();
        worker.initHandler();
    }

    /**
     * The arguments only matter on the first call; later calls return the existing instance
     * unchanged.
     */
    public static SyncManager getInstance(DatabaseManager syncClient, String serverUrl, String deviceId) {
        if (instance == null) {
            instance = new SyncManager(syncClient, serverUrl, deviceId);
        }
        return instance;
    }

    /**
     * Stores the record section of a downloaded page and looks up the records for the first five
     * hash keys of its delete list; the downloader calls this before applying the page, so those
     * rows still exist. A JSON error keeps the keys read so far.
     */
    public static synchronized void setSyncData(SQLiteDatabase db, JSONObject syncDataNew) {
        syncData = syncDataNew;
        deletedRecords = new ArrayList();
        if (syncDataNew != null) {
            List<String> delList = new ArrayList();
            try {
                JSONArray delArray = syncDataNew.getJSONArray("delete");
                for (int i = 0; i < delArray.length() && delList.size() < 5; i++) {
                    delList.add(delArray.getJSONObject(i).getString("hash_key"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!delList.isEmpty()) {
                for (int i2 = 0; i2 < delList.size(); i2++) {
                    deletedRecords.add(RecordSyncDb.getRecordByHash(db, (String) delList.get(i2)));
                }
            }
        }
    }

    /**
     * Reads up to five hash keys from the stored update list and looks up their records; with no
     * stored data the list stays empty.
     */
    public static synchronized void loadUpdatedRecords(SQLiteDatabase db) {
        updatedRecords = new ArrayList();
        if (syncData != null) {
            List<String> record = new ArrayList();
            try {
                JSONArray changeArray = syncData.getJSONArray("update");
                for (int i = 0; i < changeArray.length() && record.size() < 5; i++) {
                    record.add(changeArray.getJSONObject(i).getString("hash_key"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!record.isEmpty()) {
                for (int i2 = 0; i2 < record.size(); i2++) {
                    updatedRecords.add(RecordSyncDb.getRecordByHash(db, (String) record.get(i2)));
                }
            }
        }
    }

    /**
     * Queues one sync on the worker thread; both runnables call notifyTaskFinished whether or not
     * they synced.
     */
    public void runSync(final Context context, final Intent intent, final int smallIcon) {
        Runnable runnable;
        if (autoSync) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    String gmail = GoogleAccountPrefs.getGoogleMail(PreferenceManager.getDefaultSharedPreferences(context));
                    String tk = MoneyUtils.getOrCreateDefaultName(context, gmail);
                    syncClient.syncDownloadOnly(gmail, deviceId, tk, serverUrl, CredentialHelper.create(context, syncClient.countImages()).isEnabled());
                    worker.notifyTaskFinished();
                    showNotification(context, intent, smallIcon);
                }
            };
        } else {
            // the first run only syncs once the account is authorized
            runnable = new Runnable() {
                @Override
                public void run() {
                    String gmail = GoogleAccountPrefs.getGoogleMail(PreferenceManager.getDefaultSharedPreferences(context));
                    String tk = MoneyUtils.getOrCreateDefaultName(context, gmail);
                    if (AuthHelper.isAuthorized(context, tk, gmail)) {
                        autoSync = true;
                        syncClient.syncDownloadOnly(gmail, deviceId, tk, serverUrl, CredentialHelper.create(context, syncClient.countImages()).isEnabled());
                        showNotification(context, intent, smallIcon);
                    }
                    worker.notifyTaskFinished();
                }
            };
        }
        worker.enqueue(runnable);
    }

    /**
     * Shows nothing while the app is in the foreground or when turned off;
     * pref_show_sync_success_notification only supplies the default for
     * pref_show_message_notification. Updated records go first so buildNotificationText can tell
     * them apart by index, and a list not yet assigned makes addAll throw, so nothing is shown.
     */
    private synchronized void showNotification(Context context, Intent intent, int smallIcon) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isNotificationSet = settings.getBoolean("pref_show_message_notification", settings.getBoolean("pref_show_sync_success_notification", true));
        if (!LifecycleTracker.isAppInForeground() && isNotificationSet) {
            ArrayList<Record> reports = new ArrayList();
            try {
                reports.addAll(updatedRecords);
                reports.addAll(deletedRecords);
            } catch (Exception e) {
                return;
            }
            if (!reports.isEmpty()) {
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String reportsMessage = buildNotificationText(context, reports);
                // The fixed notification id 1 makes each new notification replace the previous
                // one.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(context.getString(R.string.app_name)).setContentText(reportsMessage).setStyle(new NotificationCompat.BigTextStyle().bigText(reportsMessage)).setSmallIcon(smallIcon).setContentIntent(contentIntent);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, NotificationHelper.onChannel(context, builder.build()));
            }
        }
    }

    /**
     * Writes at most five lines, labeling the first updatedRecords.size() entries as updates and
     * the rest as deletions. Example: 3 updated and 4 deleted give three update lines and two
     * delete lines, and after the fifth line and its line break "..." is appended.
     */
    private String buildNotificationText(Context context, ArrayList<Record> reports) {
        CharSequence updateTitle = context.getText(R.string.update);
        CharSequence dlText = context.getText(R.string.delete);
        StringBuilder reportsMessage = new StringBuilder();
        for (int i = 0; i < reports.size() && i < 5; i++) {
            Record report = (Record) reports.get(i);
            if (i < updatedRecords.size()) {
                reportsMessage.append(updateTitle).append(": ");
            } else {
                reportsMessage.append(dlText).append(": ");
            }
            reportsMessage.append(report.getCategoryName()).append(" ").append(report.getSubcategoryName()).append(" ").append(report.getAmountToMain()).append(" ").append(report.getPaymentLabel());
            if (i < reports.size() - 1) {
                reportsMessage.append("\n");
            }
            if (i == 4) {
                reportsMessage.append("...");
            }
        }
        return reportsMessage.toString();
    }
}
