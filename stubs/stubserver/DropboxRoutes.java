// Stand-in for the Dropbox API v2 file calls the served Dropbox core SDK sends (its requests reach
// this server through the app's one server setting): /2/files/upload stores the body under the
// path of the Dropbox-API-Arg header and answers the file's metadata; /2/files/download answers a
// stored file's bytes with its metadata in the Dropbox-API-Result header, or 409 when the path is
// missing.
package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxRoutes implements StubServer.Routes {

    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> revs = new HashMap<>();

    @Override
    public void register(StubServer server) {
        server.route("/2/files/upload", request -> {
            String path = path(request);
            files.put(path.toLowerCase(), request.body);
            revs.merge(path.toLowerCase(), 1, Integer::sum);
            request.reply(200, metadata(path));
        });
        server.route("/2/files/download", request -> {
            String path = path(request);
            byte[] data = files.get(path.toLowerCase());
            if (data == null) {
                request.reply(409, "{\"error_summary\": \"path/not_found/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
                return;
            }
            request.exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(path));
            request.reply(200, "application/octet-stream", data);
        });
    }

    private static String path(StubServer.Request request) throws IOException {
        Matcher m = PATH.matcher(String.valueOf(request.exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
        if (!m.find()) throw new IOException("no path in Dropbox-API-Arg");
        return m.group(1).replace("\\/", "/");
    }

    private String metadata(String path) {
        String lower = path.toLowerCase();
        return "{\".tag\": \"file\", \"name\": \"" + path.substring(path.lastIndexOf('/') + 1) + "\", \"id\": \"id:"
                + Integer.toHexString(lower.hashCode()) + "\", \"client_modified\": \"2026-01-01T00:00:00Z\","
                + " \"server_modified\": \"2026-01-01T00:00:00Z\", \"rev\": \"" + String.format("%09x", revs.get(lower))
                + "\", \"size\": " + files.get(lower).length + ", \"path_lower\": \"" + lower
                + "\", \"path_display\": \"" + path + "\"}";
    }
}
