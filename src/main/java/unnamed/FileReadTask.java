package unnamed;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Create a new AsyncTask to read from file in another thread
 */
public class FileReadTask extends AsyncTask<String, Void, ApiResponse> {

    public interface FileReadCallback {
        void onSuccess(ApiResponse response);
        void onError(Exception e);
    }

    private final CloudClient client;

    private File sourceFile;
    private final FileReadCallback callback;
    private Exception error;



    public FileReadTask(CloudClient client, File sourceFile, FileReadCallback callback) {
        this.client = client;
        this.sourceFile = sourceFile;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        deliverResult(response);
    }

    /**
     * Invoke callback and pass the result or error back
     */
    protected void deliverResult(ApiResponse result) {
        super.onPostExecute(result);

        if (error != null) {
            callback.onError(error);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess(result);
        }
    }


    @Override
    protected ApiResponse doInBackground(String... filenames) {
        return readFromFile(filenames);
    }

    protected ApiResponse readFromFile(String... filenames) {

        if (!sourceFile.exists()) {
            return null;
        }

        InputStream in = null;

        try {
            in = new FileInputStream(sourceFile);

            String fileName = filenames[0];

            return client.files().upload(fileName).withMode(ResultFormat.OVERWRITE).uploadAndFinish(in);

        } catch (ApiException | IOException e) {
            error = e;
        } finally {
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
