// Stand-in for Google Drive's v2 REST API as the served Drive v2 client calls it: files are
// listed by title, read, inserted and updated with their content (resumable media uploads:
// metadata first, then the bytes at the address the server answers), deleted and downloaded; a
// CSV sent with convert=true becomes a sheet that has no download link and is read back through
// the spreadsheet export address.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveRoutes implements StubServer.Routes {

    private static final String SHEET = "application/vnd.google-apps.spreadsheet";

    private static class DriveFile {
        String id;
        String title;
        String mimeType;
        byte[] content = new byte[0];
    }

    /** An upload whose metadata has come and whose bytes have not. */
    private static class PendingUpload {
        String fileId;
        String metadata;
        boolean convert;
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, PendingUpload> uploads = new HashMap<>();
    private int nextId = 1;
    private int nextUpload = 1;

    @Override
    public void register(StubServer server) {
        server.route("/drive/v2/files", this::files);
        server.route("/upload/drive/v2/files", this::upload);
        server.route("/feeds/download/spreadsheets/Export", request -> {
            DriveFile file = files.get(request.fields().get("key"));
            if (file == null || !SHEET.equals(file.mimeType)) {
                request.reply(404, "{}");
            } else {
                request.reply(200, "text/csv", file.content);
            }
        });
    }

    private synchronized void files(StubServer.Request request) throws IOException {
        String id = idOf(request.path(), "/drive/v2/files");
        if (id == null) {
            // files.list: q is "title = '<title>' and trashed = false"; nothing here is trashed.
            String title = quotedValue(request.fields().get("q"), "title");
            StringBuilder items = new StringBuilder();
            for (DriveFile file : files.values()) {
                if (title == null || title.equals(file.title)) {
                    items.append(items.length() == 0 ? "" : ",").append(json(file, request));
                }
            }
            request.reply(200, "{\"items\":[" + items + "]}");
            return;
        }
        DriveFile file = files.get(id);
        if (file == null) {
            request.reply(404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
        } else if (request.method().equals("DELETE")) {
            files.remove(id);
            request.reply(204, "text/plain", new byte[0]);
        } else if ("media".equals(request.fields().get("alt"))) {
            request.reply(200, file.mimeType, file.content);
        } else {
            request.reply(200, json(file, request));
        }
    }

    /** files.insert (POST) and files.update (PUT .../{id}) with media, the resumable way. */
    private synchronized void upload(StubServer.Request request) throws IOException {
        Map<String, String> fields = request.fields();
        String uploadId = fields.get("upload_id");
        if (uploadId == null) {
            if (!"resumable".equals(fields.get("uploadType"))) {
                request.reply(400, "{\"error\":{\"code\":400,\"message\":\"uploadType resumable expected\"}}");
                return;
            }
            PendingUpload pending = new PendingUpload();
            pending.fileId = idOf(request.path(), "/upload/drive/v2/files");
            pending.metadata = new String(body(request), StandardCharsets.UTF_8);
            pending.convert = "true".equals(fields.get("convert"));
            if (pending.fileId != null && !files.containsKey(pending.fileId)) {
                request.reply(404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                return;
            }
            uploadId = String.valueOf(nextUpload++);
            uploads.put(uploadId, pending);
            request.exchange.getResponseHeaders().set("Location",
                    base(request) + request.path() + "?uploadType=resumable&upload_id=" + uploadId);
            request.reply(200, "text/plain", new byte[0]);
            return;
        }
        PendingUpload pending = uploads.remove(uploadId);
        if (pending == null) {
            request.reply(404, "{\"error\":{\"code\":404,\"message\":\"No such upload\"}}");
            return;
        }
        DriveFile file = pending.fileId == null ? new DriveFile() : files.get(pending.fileId);
        if (file.id == null) {
            file.id = "file" + nextId++;
            files.put(file.id, file);
        }
        String title = quotedJson(pending.metadata, "title");
        String mimeType = quotedJson(pending.metadata, "mimeType");
        if (title != null) file.title = title;
        if (mimeType != null) file.mimeType = mimeType;
        if (file.mimeType == null) file.mimeType = request.exchange.getRequestHeaders().getFirst("Content-Type");
        if (pending.convert) file.mimeType = SHEET;
        file.content = body(request);
        request.reply(200, json(file, request));
    }

    /** The body as sent, unzipped when the client sent it gzip-encoded. */
    private static byte[] body(StubServer.Request request) throws IOException {
        if (!"gzip".equals(request.exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            return request.body;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(request.body))) {
            return in.readAllBytes();
        }
    }

    private static String idOf(String path, String prefix) {
        String rest = path.substring(prefix.length());
        return rest.length() > 1 ? rest.substring(1) : null;
    }

    private static String base(StubServer.Request request) {
        return "http://" + request.exchange.getRequestHeaders().getFirst("Host");
    }

    /** A sheet has no download link, as in Drive; other files download from here. */
    private static String json(DriveFile file, StubServer.Request request) {
        StringBuilder json = new StringBuilder("{\"kind\":\"drive#file\",\"id\":\"" + file.id + "\"")
                .append(",\"title\":\"").append(escape(file.title)).append("\"")
                .append(",\"mimeType\":\"").append(escape(file.mimeType)).append("\"")
                .append(",\"fileSize\":\"").append(file.content.length).append("\"")
                .append(",\"labels\":{\"trashed\":false}");
        if (!SHEET.equals(file.mimeType)) {
            json.append(",\"downloadUrl\":\"").append(base(request)).append("/drive/v2/files/")
                    .append(file.id).append("?alt=media\"");
        }
        return json.append("}").toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The value of name = '...' in a Drive query, with \' and \\ unescaped. */
    private static String quotedValue(String query, String name) {
        if (query == null) return null;
        Matcher m = Pattern.compile(name + "\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(query);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    /** The string value of "name" in a JSON object, with its escapes undone. */
    private static String quotedJson(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
