package unnamed;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Shares the {@link DbxClientV2} instance with components
 */
public class ClientHolder {

    private static DbxClientV2 client = null;

    public static void init(String key) {
        if (client == null) {
            DbxRequestConfig clientBuilder = DbxRequestConfig.newBuilder("LedgerApp")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            client = new DbxClientV2(clientBuilder, key);
        }
    }

    public static DbxClientV2 get() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        } else {
            return client;
        }
    }
}
