/*
 * Holds one process-wide DbxClientV2, created by the first init call and returned by get, which
 * throws until init has run. The client's OkHttp stack has an interceptor: when a server URL is
 * configured, it rewrites each request's scheme, host and port to the app's server and keeps its
 * path and query.
 */
package unnamed;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Shares the {@link DbxClientV2} instance with components
 */
public class ClientHolder {

    private static DbxClientV2 client = null;

    /**
     * Later calls are ignored, so the key from the first call stays in effect.
     */
    public static void init(String key) {
        if (client == null) {
            DbxRequestConfig clientBuilder = DbxRequestConfig.newBuilder("LedgerApp")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient().newBuilder()
                            .addInterceptor(ClientHolder::toServer).build()))
                    .build();
            client = new DbxClientV2(clientBuilder, key);
        }
    }

    /** Sends the Dropbox API calls to the app's one server setting, when one is set. */
    private static okhttp3.Response toServer(okhttp3.Interceptor.Chain chain) throws java.io.IOException {
        // With no configured server, requests go out unchanged.
        if (MoneyUtils.serverUrl(DatabaseManager.getInstance().getContext(), null) == null) {
            return chain.proceed(chain.request());
        }
        // Refreshes apiBaseUrl so the rewrite uses the current setting.
        DatabaseManager.getInstance().loadServerUrl();
        okhttp3.HttpUrl server = okhttp3.HttpUrl.parse(DatabaseManager.apiBaseUrl);
        okhttp3.HttpUrl url = chain.request().url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }

    public static DbxClientV2 get() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        } else {
            return client;
        }
    }
}
