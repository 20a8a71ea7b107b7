/*
 * Downloads a remote file into a local file on a background thread and reports through
 * FileWriteCallback. doInBackground streams targetFile into the first File argument and returns
 * that File. Any exception is stored in error; onPostExecute then calls onError, and otherwise
 * onSuccess.
 */
package unnamed;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Create a new AsyncTask to write to file in another thread
 */
public class FileWriteTask extends AsyncTask<File, Void, File> {

    public interface FileWriteCallback
    {
        void onSuccess(File file);
        void onError(Exception e);
    }

    private final DbxClientV2 client;

    private String targetFile;
    private final FileWriteCallback callback;
    private Exception error;



    public FileWriteTask(DbxClientV2 client, String targetFile, FileWriteCallback callback) {
        this.client = client;
        this.targetFile = targetFile;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(File file) {
        deliverResult(file);
    }

    /**
     * Invoke callback and pass the result or error back
     */
    protected void deliverResult(File result) {
        super.onPostExecute(result);

        // writeToFile returns null only after setting error, so onSuccess always receives the
        // written file.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }


    @Override
    protected File doInBackground(File... files) {
        return writeToFile(files);
    }

    protected File writeToFile(File... files) {

        FileOutputStream out;
        try {
            File returnFile = files[0];
            out = new FileOutputStream(returnFile);

            try {
                client.files().download(targetFile).download(out);
            } finally {
                out.close();
            }

            return returnFile;
        } catch (DbxException | IOException e) {
            error = e;
        }

        return null;
    }
}
