package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the servers the app talks to (sync and sharing, feedback, loan, recovery mail,
 * comments and share links, e-invoice, exchange rates, Drive), on 127.0.0.1 only. Each area's
 * routes live in their own class here and are registered in {@link #start(int)}. The app reaches
 * it through the one server setting (preference SERVER_URL_KEY).
 * Run: java -cp target/classes stubserver.StubServer [port]
 */
public class StubServer {

    /** One group of routes. */
    public interface Routes {
        void register(StubServer server);
    }

    /** Handles one request; returns the status and sets the body through the exchange helpers. */
    public interface Handler {
        void handle(Request request) throws IOException;
    }

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) with every group of routes. */
    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        SyncRoutes sync = new SyncRoutes();
        for (Routes routes : new Routes[]{
                sync,
                new PhotoRoutes(),
                new MailRoutes(),
                new DriveRoutes(),
                new ShareRoutes(sync),
                new InvoiceRoutes(),
                new RateRoutes(),
                new FeedbackRoutes(),
                new CommentRoutes(sync),
                new DropboxRoutes(),
                new ComicRoutes(),
                new AdRoutes(),
        }) {
            routes.register(stub);
        }
        stub.server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(new Request(exchange));
            } catch (Exception e) {
                byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, body.length);
                exchange.getResponseBody().write(body);
            } finally {
                exchange.close();
            }
        });
    }

    /** One request, with its body read once and its form or query fields parsed. */
    public static class Request {
        public final HttpExchange exchange;
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            body = out.toByteArray();
        }

        public String path() {
            return exchange.getRequestURI().getPath();
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Fields of the query string and of a form-encoded body. */
        public Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), fields);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) parse(text(), fields);
            return fields;
        }

        public void reply(int status, String contentType, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
        }

        public void reply(int status, String json) throws IOException {
            reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        private static void parse(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + stub.url() + " (set it as the app's server, preference SERVER_URL_KEY)");
    }
}
