/*
 * Started on the thread pool by UploadScheduler. onPreExecute takes the shared S3Transfer, and
 * uploadAll starts each upload with a listener that knows whether its item closes a group.
 * onPostExecute reports back through UploadCallback so the scheduler accepts new work. fileName,
 * filePath, key and url are only carried through to RecordSaveTask.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

/**
 * Starts one S3 upload per TransferItem, stores each completed item's URL, and runs RecordSaveTask
 * when the item that closes a group completes.
 */
class UploadTask extends AsyncTask<TransferItem, Object, Integer> {

    private static final String TAG = UploadTask.class.getSimpleName();

    interface UploadCallback {
        /**
         * Implemented by UploadScheduler to clear its running flag.
         */
        void onFinished();
    }

    private Context context;
    private SQLiteDatabase database;
    private UploadCallback callback;
    private S3Transfer s3;
    private TransferItem currentItem;
    /**
     * Overwritten on every loop pass; each listener gets its own copy through the last parameter.
     */
    private boolean isLast;
    private final String fileName;
    private final String filePath;
    private final String key;
    private String url;

    UploadTask(Context context, SQLiteDatabase db, UploadCallback callback,
               String fileName, String filePath, String key, String url) {
        this.context = context;
        this.database = db;
        this.callback = callback;

        this.fileName = fileName;
        this.filePath = filePath;
        this.key = key;
        this.url = url;
    }

    /**
     * One listener per item, so a completion updates the item it belongs to.
     */
    private TransferListener listenerFor(final TransferItem item, final boolean last) {
        return new TransferListener() {
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    // The URL is stored for every completed item, whether or not it closes a
                    // group.
                    RecordSyncDb.updateImageUrl(database, item);
                    if (last) {
                        // A RecordSaveTask is started for each completed item whose last flag is
                        // true, using execute's default executor.
                        new RecordSaveTask(context, database, fileName, filePath, key, url).execute();
                    }

                }
            }

            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            // Errors are ignored here: the item's URL is not stored, and no RecordSaveTask is
            // started for it.
            public void onError(int id, Exception ex) {
            }
        };
    }

    @Override
    protected void onPreExecute() {
        s3 = S3Transfer.getInstance(context);
    }

    @Override
    protected Integer doInBackground(TransferItem... items) {
        return uploadAll(items);
    }

    protected Integer uploadAll(TransferItem... items) {
        int rowCount = items.length;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            currentItem = items[rowIndex];
            // RowBoundary.isGroupBoundary decides from the index and the total count.
            isLast = RowBoundary.isGroupBoundary(rowIndex, rowCount);

            try {
                s3.upload(currentItem, listenerFor(currentItem, isLast));
            } catch (Exception e) {
                e.printStackTrace();
                // When the failure message mentions ENOENT, the item's local time is updated; any
                // other exception is only printed.
                if (e.getMessage() != null && e.getMessage().contains("ENOENT")) {
                    RecordSyncDb.updateImageLocalTime(database, currentItem.getFileName());
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        finish(result);
    }

    protected void finish(Integer result) {
        // Runs after every upload has been started; their completions still arrive later through
        // the listeners.
        callback.onFinished();
    }

}
