/*
 * Moves image files to and from an S3-compatible object store and fetches a JSON key file parsed
 * into AppInfo. getInstance builds the S3Transfer, whose constructor calls getTransferUtility,
 * which in turn calls getS3Client. upload and download derive the object key from the item's URL
 * and attach the caller's listener to the returned observer. downloadKey reports its result
 * through TransferCallback.
 */
package unnamed;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;

/**
 * Process-wide holder of the S3 client and TransferUtility, each built once and shared through
 * static fields.
 */
public class S3Transfer {

    private static TransferUtility transferUtility;
    private static AmazonS3Client s3Client;
    private static S3Transfer instance = null;

    /**
     * synchronized, so concurrent first calls end up with the same instance.
     */
    public synchronized static S3Transfer getInstance(Context context) {
        if (instance == null) {
            instance = new S3Transfer(context);
        }
        return instance;
    }

    public static TransferUtility getTransferUtility(final Context context) {
        if (transferUtility == null) {
            // Uses the application context, so the cached utility does not hold on to an Activity.
            transferUtility = new TransferUtility(getS3Client(context.getApplicationContext()),
                    context.getApplicationContext());
        }
        return transferUtility;
    }

    public static AmazonS3Client getS3Client(final Context context) {
        if (s3Client == null) {
            // The Cognito identity pool id is a placeholder no service answers, so requests go
            // unsigned to the object store behind the app's one server setting (path-style URLs).
            s3Client = new AmazonS3Client(new AnonymousAWSCredentials());
            s3Client.setRegion(Region.getRegion(Regions.fromName(RegionConfig.apNortheast1Name)));
            // Loading the server URL first makes apiBaseUrl current when the endpoint is set.
            // Because the client is cached, a later change to that URL does not reach it.
            DatabaseManager.getInstance().loadServerUrl();
            s3Client.setEndpoint(DatabaseManager.apiBaseUrl);
            // Path-style access puts the bucket in the URL path instead of the host name, as a
            // custom endpoint needs.
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3Client;
    }

    //private constructor
    private S3Transfer(Context context) {
        transferUtility = getTransferUtility(context);
    }

    public void upload(TransferItem item, TransferListener listener) {
        // The object key comes from the item's URL; the local file is the item's dir/fileName.jpg
        // path.
        String objectKey = extractKey(item.getUrl());
        String localFile = item.getLocalPath();
        TransferObserver transferObserver = transferUtility.upload(
                "andromoney-image",     /* The bucket to upload to */
                objectKey,    /* The key for the uploaded object */
                new File(localFile)        /* The file where the data to upload exists */
        );
        // The listener is attached to the observer TransferUtility returns; state changes for this
        // transfer are delivered to it.
        transferObserver.setTransferListener(listener);
    }

    public void download(TransferItem item, TransferListener listener) {
        String objectKey = extractKey(item.getUrl());
        String localFile = item.getLocalPath();
        TransferObserver transferObserver = transferUtility.download(
                "andromoney-image",     /* The bucket to download from */
                objectKey,    /* The key for the downloaded object */
                new File(localFile)        /* The file where the data to download to */
        );
        transferObserver.setTransferListener(listener);
    }


    public void downloadKey(final Context context, final TransferCallback callback) {
        try {
            // createTempFile with a null suffix uses ".tmp" and adds a unique part to the name, so
            // repeated calls do not overwrite each other in the cache dir.
            final File tempFile = File.createTempFile("key.txt", null, context.getCacheDir());
            TransferObserver transferObserver = transferUtility.download(
                    "andromoney-einvoice",     /* The bucket to download from */
                    "key.txt",    /* The key for the downloaded object */
                    tempFile        /* The file where the data to download to */
            );
            transferObserver.setTransferListener(new TransferListener() {
                public void onStateChanged(int id, TransferState state) {
                    // Only a completed download is read and parsed. An IOException or
                    // JsonParseException reaches the caller through onError2 instead of onSuccess.
                    if (state == TransferState.COMPLETED) {
                        try {
                            String content = MoneyUtils.readFileToString(tempFile);
                            Gson gson = new Gson();
                            AppInfo info = gson.fromJson(content, AppInfo.class);
                            callback.onSuccess(info);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                            callback.onError2(e);
                        }
                    } else if (state == TransferState.WAITING_FOR_NETWORK) {
                        // The transfer is cancelled instead of left waiting for a connection, and
                        // the caller gets an exception carrying the no_network string.
                        transferUtility.cancel(id);
                        Exception e = new Exception(context.getString(R.string.no_network));
                        callback.onError2(e);
                    }
                }

                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                public void onError(int id, Exception ex) {
                    // Transfer errors go straight to the caller unchanged.
                    callback.onError2(ex);
                }

            });
        } catch (IOException ex) {
            ex.printStackTrace();
            callback.onError2(ex);
        }
    }

    private String extractKey(String url) {
        // The key starts one character past the bucket name: for a URL ending in
        // "<bucket>/abc/def/abcdefg/x.jpg", the key is "abc/def/abcdefg/x.jpg".
        int start = url.indexOf("andromoney-image") + "andromoney-image".length() + 1;
        String objectKey = url.substring(start);
        return objectKey;
    }

    /**
     * onSuccess receives the parsed AppInfo. onError2 receives exceptions from temp-file creation,
     * reading, parsing, network waiting or the transfer itself.
     */
    public interface TransferCallback {
        void onSuccess(AppInfo info);

        void onError2(Exception e);
    }
}
