package unnamed;

import java.io.IOException;

public class HttpFetcher {

    /**
     * Created on the first fetchUrl call and reused by every later call.
     */
    private static td httpClient;

    public static String fetchUrl(String urlString) throws IOException {
        if (httpClient == null) {
            httpClient = createClient();
        }
        tg request = new tg.a().a(urlString).a();
        return httpClient.a(request).a().e().e();
    }

    private static td createClient() {
        td.a builder = new td.a();
        // Uses the socket factory and trust manager shared with InvoiceApiClient.
        builder.a(InvoiceApiClient.sslSocketFactory, InvoiceApiClient.trustManager);
        return builder.a();
    }
}
