/*
 * Background task that passes one record's file name, path, key and URL to RecordSyncer.
 * UploadTask starts it when a group's closing upload completes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

/**
 * Runs RecordSyncer.uploadChanges off the UI thread, then broadcasts com.jaldavel.ACTION_UPDATE_UI
 * once that call has returned; no result is passed back.
 */
public class RecordSaveTask extends AsyncTask<Void, Object, Void> {

    /**
     * The four strings are not read here; they go unchanged to uploadChanges.
     */
    private final String fileName;
    private final String filePath;
    private final String key;
    private final String url;
    private final Context context;
    private final SQLiteDatabase database;

    public RecordSaveTask(Context context, SQLiteDatabase database,
                          String fileName, String filePath, String key, String url) {
        this.context = context;
        this.database = database;
        this.fileName = fileName;
        this.filePath = filePath;
        this.key = key;
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return saveRecord(voids);
    }

    /**
     * Runs on the background thread. The broadcast is sent only after uploadChanges returns, so if
     * it throws, no UI update goes out.
     */
    protected Void saveRecord(Void... voids) {
        // A new RecordSyncer is built for each run over the shared database.
        RecordSyncer syncer = new RecordSyncer(database, context);
        syncer.uploadChanges(fileName, filePath, key, url);

        context.sendBroadcast(new Intent("com.jaldavel.ACTION_UPDATE_UI"));
        return null;
    }
}
