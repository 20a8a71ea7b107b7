/*
 * Keeps uploaded photos in memory for the life of the process, keyed by the full request path. The
 * key includes the /andromoney-image/ prefix, so a GET must use the same path as the PUT. Every
 * method except PUT is treated as a read.
 */
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the S3 bucket of record photos: path-style PUT stores an object under its key and
 * GET returns it, each with the ETag (MD5 hex) the AWS SDK checks the bytes against.
 */
public class PhotoRoutes implements StubServer.Routes {

    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();

    @Override
    public void register(StubServer server) {
        server.route("/andromoney-image/", r -> {
            String key = r.path();
            if (r.method().equals("PUT")) {
                synchronized (this) {
                    objects.put(key, r.body);
                    types.put(key, r.exchange.getRequestHeaders().getFirst("Content-Type"));
                }
                r.exchange.getResponseHeaders().set("ETag", etag(r.body));
                r.reply(200, "text/plain", new byte[0]);
                return;
            }
            byte[] data;
            String type;
            synchronized (this) {
                data = objects.get(key);
                type = types.get(key);
            }
            if (data == null) {
                r.reply(404, "application/xml", ("<Error><Code>NoSuchKey</Code><Key>" + key + "</Key></Error>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            r.exchange.getResponseHeaders().set("ETag", etag(data));
            r.reply(200, type != null ? type : "application/octet-stream", data);
        });
    }

    private static String etag(byte[] data) {
        try {
            return "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
