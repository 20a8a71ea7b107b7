package unnamed;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpFetcher {

    /**
     * Created on the first fetchUrl call and reused by every later call.
     */
    private static OkHttpClient httpClient;

    public static String fetchUrl(String urlString) throws IOException {
        if (httpClient == null) {
            httpClient = createClient();
        }
        Request request = new Request.Builder().url(urlString).build();
        return httpClient.newCall(request).execute().body().string();
    }

    private static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Uses the socket factory and trust manager shared with InvoiceApiClient once
        // loadCertificates has set them (no certificate file ships here); else the system's.
        if (InvoiceApiClient.sslSocketFactory != null) {
            builder.sslSocketFactory(InvoiceApiClient.sslSocketFactory, InvoiceApiClient.trustManager);
        }
        return builder.build();
    }
}
