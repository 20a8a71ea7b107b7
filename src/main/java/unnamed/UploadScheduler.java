/*
 * Process-wide gate for UploadTask runs. enqueue starts one task on the thread pool with the items
 * plus the record fields for the closing RecordSaveTask, and it ignores calls while a run is
 * marked. The task's onFinished clears the running flag.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.List;

public class UploadScheduler implements UploadTask.UploadCallback {

    private static final String TAG = UploadScheduler.class.getSimpleName();
    private static UploadScheduler instance = null;
    private boolean running = false;

    public static UploadScheduler getInstance() {
        if (instance == null) {
            instance = new UploadScheduler();
        }
        return instance;
    }

    private UploadScheduler() {
    }

    /**
     * Unlike DownloadScheduler.enqueue, this method is not synchronized and sends no broadcast.
     */
    public void enqueue(Context context, List<TransferItem> items,
                        SQLiteDatabase db, String fileName, String filePath, String key,
                        String url) {
        // Escape early if no files need to be uploaded
        if (items.isEmpty()) {
            // An empty list starts no task, so no RecordSaveTask runs for these record fields.
            return;
        }
        // Items passed while a run is active are dropped, not queued.
        if (running) {
            return;
        }
        running = true;

        TransferItem[] array = items.toArray(new TransferItem[items.size()]);
        UploadTask task =
                new UploadTask(context, db, this, fileName, filePath, key, url);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, array);

    }

    public void onFinished() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
