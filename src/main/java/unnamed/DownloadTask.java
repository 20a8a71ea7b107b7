/*
 * Starts one S3 download per TransferItem on a background thread. As each transfer completes, it
 * stamps that item's local time in RecordSyncDb and broadcasts a UI update. onPreExecute fetches
 * the shared S3Transfer on the UI thread before doInBackground uses it. onPostExecute then
 * notifies the DownloadCallback and broadcasts once more.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

class DownloadTask extends AsyncTask<TransferItem, Object, Integer> {

    private static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Implemented by DownloadScheduler to clear its running flag.
     */
    interface DownloadCallback {
        void onFinished();
    }

    private Context context;
    private SQLiteDatabase database;
    private DownloadCallback callback;
    private S3Transfer s3;
    /**
     * Changes on every loop pass, so listeners take their item as a parameter rather than reading
     * this field when a transfer completes.
     */
    private TransferItem currentItem;

    DownloadTask(Context context, SQLiteDatabase db, DownloadCallback callback) {
        this.context = context;
        this.database = db;
        this.callback = callback;
    }

    /**
     * One listener per item, so a completion updates the item it belongs to.
     */
    private TransferListener listenerFor(final TransferItem item) {
        return new TransferListener() {
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    String fileName = item.getFileName();
                    // Runs only on COMPLETED; other states and progress events change nothing.
                    RecordSyncDb.updateImageLocalTime(database, fileName);
                    context.sendBroadcast(new Intent("com.jaldavel.ACTION_UPDATE_UI"));
                }
            }

            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            public void onError(int id, Exception ex) {
                // A failed transfer is only printed, so that item's local time is not updated.
                ex.printStackTrace();
            }
        };
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so s3 is set before the loop uses it.
        s3 = S3Transfer.getInstance(context);
    }

    @Override
    protected Integer doInBackground(TransferItem... items) {
        return downloadAll(items);
    }

    protected Integer downloadAll(TransferItem... items) {
        int rowCount = items.length;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            currentItem = items[rowIndex];
            try {
                // A failure starting one download is printed, and the loop moves on to the next
                // item.
                s3.download(currentItem, listenerFor(currentItem));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The result is always null; finish receives it but does not use it.
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        finish(result);
    }

    /**
     * Called after download has been started for every item. Completions arrive later through the
     * listeners, each with its own broadcast.
     */
    protected void finish(Integer result) {
        callback.onFinished();
        // Update UI to let the user know downloads are finished
        context.sendBroadcast(new Intent("com.jaldavel.ACTION_UPDATE_UI"));
    }

}
