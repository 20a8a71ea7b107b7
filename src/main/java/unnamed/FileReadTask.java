/*
 * Uploads a local file to a remote path on a background thread and reports back through
 * FileReadCallback. doInBackground uploads sourceFile to the path given as the first execute
 * argument. An exception is kept in error, and onPostExecute then picks the callback on the main
 * thread. A missing source file leads to onError(null).
 */
package unnamed;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Create a new AsyncTask to read from file in another thread
 */
public class FileReadTask extends AsyncTask<String, Void, FileMetadata> {

    public interface FileReadCallback {
        void onSuccess(FileMetadata response);
        void onError(Exception e);
    }

    private final DbxClientV2 client;

    private File sourceFile;
    private final FileReadCallback callback;
    /**
     * Written on the background thread and read in deliverResult after the task finishes.
     */
    private Exception error;



    public FileReadTask(DbxClientV2 client, File sourceFile, FileReadCallback callback) {
        this.client = client;
        this.sourceFile = sourceFile;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(FileMetadata response) {
        deliverResult(response);
    }

    /**
     * Invoke callback and pass the result or error back
     */
    protected void deliverResult(FileMetadata result) {
        super.onPostExecute(result);

        // A stored exception takes priority; otherwise a null result means the source file did not
        // exist.
        if (error != null) {
            callback.onError(error);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess(result);
        }
    }


    @Override
    protected FileMetadata doInBackground(String... filenames) {
        return readFromFile(filenames);
    }

    protected FileMetadata readFromFile(String... filenames) {

        if (!sourceFile.exists()) {
            return null;
        }

        InputStream in = null;

        try {
            in = new FileInputStream(sourceFile);

            // Only the first argument is used, so execute must be given at least one path.
            String fileName = filenames[0];

            // OVERWRITE replaces any file already at that path.
            return client.files().uploadBuilder(fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);

        } catch (DbxException | IOException e) {
            error = e;
        } finally {
            // The stream is closed whether the upload succeeds or fails.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
