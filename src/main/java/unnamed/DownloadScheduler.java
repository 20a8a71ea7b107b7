/*
 * Process-wide gate that starts no new DownloadTask while one is marked running. enqueue sets the
 * flag, broadcasts a UI update and hands the items to a DownloadTask on the thread pool. The task
 * calls onFinished afterwards, which clears the flag again.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.List;

public class DownloadScheduler implements DownloadTask.DownloadCallback {

    private static final String TAG = DownloadScheduler.class.getSimpleName();
    private static DownloadScheduler instance = null;
    private boolean running = false;

    /**
     * Creates the single instance lazily on first call.
     */
    public static DownloadScheduler getInstance() {
        if (instance == null) {
            instance = new DownloadScheduler();
        }
        return instance;
    }

    private DownloadScheduler() {
    }

    public synchronized void enqueue(Context context, List<TransferItem> items,
                                     SQLiteDatabase db) {

        // Escape early if no files need to be downloaded
        if (items.isEmpty()) {
            // Returning before running is set leaves the scheduler free for the next call.
            return;
        }

        // Items passed while a task is running are dropped, not queued; the caller has to enqueue
        // them again later.
        if (running) {
            return;
        }
        running = true;

        // Update UI to let the user know downloads are ready
        context.sendBroadcast(new Intent("com.jaldavel.ACTION_UPDATE_UI"));

        TransferItem[] array = items.toArray(new TransferItem[items.size()]);
        DownloadTask task = new DownloadTask(context, db, this);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
        // the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, array);

    }

    public void onFinished() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
