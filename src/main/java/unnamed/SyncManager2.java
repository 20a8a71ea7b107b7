/*
 * Serializes sync uploads onto one dedicated worker thread, shared process-wide through a lazily
 * created singleton. Each startSync call wraps one upload attempt in a Runnable and enqueues it.
 * The attempt reads the Google account from preferences, builds a JSON payload from the database
 * and, when authorized, passes it to DatabaseManager.applySyncJson. The syncing flag is read under
 * the instance monitor when choosing a Runnable and written from the worker thread.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

/**
 * Process-wide sync entry point. The first authorized run sets a flag, and later runs still check
 * authorization before uploading.
 */
public class SyncManager2 {

    /**
     * Set only by the first-branch Runnable after a successful authorization check; nothing here
     * resets it.
     */
    private boolean syncing = false;

    /**
     * Created, started and given its handler once in the private constructor, so every later
     * startSync call enqueues onto the same thread.
     */
    private final SerialTaskThread syncWorker;

    private static SyncManager2 instance;

    private SyncManager2() {
        syncWorker = new SerialTaskThread("SyncUploadManager");
        syncWorker.start();
        syncWorker.initHandler();
    }

    public static SyncManager2 getInstance() {
        if (instance == null) {
            instance = new SyncManager2();
        }
        return instance;
    }

    /**
     * The branch is chosen when a task is enqueued, not when it runs: two calls queued before the
     * first has run both get the first-branch Runnable.
     */
    public synchronized void startSync(final Context context) {

        Runnable r;
        // Until syncing is true, each run checks authorization first. An unauthorized run uploads
        // nothing.
        if (!syncing) {
            r = new Runnable() {
                @Override
                public void run() {
                    // The account mail read from preferences serves as the key for the name
                    // lookup, the payload and the upload.
                    final String key = GoogleAccountPrefs.getGoogleMail(PreferenceManager.getDefaultSharedPreferences(context));
                    final String name = MoneyUtils.getOrCreateDefaultName(context, key);
                    final String deviceId = AppUtils.getAndroidId(context);
                    final RecordSyncer syncer = new RecordSyncer(DatabaseManager.getInstance().getDatabase(), context);
                    // The payload is built before the authorization check, so it is built even on
                    // runs that upload nothing.
                    final JSONObject payload = syncer.buildPayload(key, deviceId, name);
                    if (AuthHelper.isAuthorized(context, name, key)) {
                        syncing = true;
                        DatabaseManager.getInstance().applySyncJson(key, deviceId, name, payload, FirebaseInstanceId.getInstance().getToken(), CredentialHelper.create(context, DatabaseManager.getInstance().countImages()).isEnabled(), 100);
                    }
                    // Reached on both the authorized and unauthorized paths, after the upload
                    // attempt.
                    syncWorker.notifyTaskFinished();
                }
            };
        } else {
            // This branch runs once syncing is true and uploads only for an authorized account.
            r = new Runnable() {
                @Override
                public void run() {
                    final String key = GoogleAccountPrefs.getGoogleMail(PreferenceManager.getDefaultSharedPreferences(context));
                    final String name = MoneyUtils.getOrCreateDefaultName(context, key);
                    final String deviceId = AppUtils.getAndroidId(context);
                    final RecordSyncer syncer = new RecordSyncer(DatabaseManager.getInstance().getDatabase(), context);
                    final JSONObject payload = syncer.buildPayload(key, deviceId, name);
                    if (AuthHelper.isAuthorized(context, name, key)) {
                        DatabaseManager.getInstance().applySyncJson(key, deviceId, name, payload, FirebaseInstanceId.getInstance().getToken(), CredentialHelper.create(context, DatabaseManager.getInstance().countImages()).isEnabled(), 100);
                    }
                    syncWorker.notifyTaskFinished();
                }
            };
        }
        // Enqueued outside the Runnable; startSync returns without waiting for the upload.
        syncWorker.enqueue(r);
    }
}
