package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the comic server (ComicApi's comic calls, form POSTs). A publisher adds a book with
 * /api/v1/comics/publish (name, introduction, pages: its page count, sections: the page counts of
 * its sections in order, comma-separated, none for a book read whole; reversed: read right to
 * left), which answers the book's id. /api/v1/comics/list answers every book with its cover (its
 * first page) and section count; /api/v1/comics/sections (book_id, page from 1, asc) answers one
 * page of SECTIONS_PER_PAGE sections in the order asked, each with its first and last page, and
 * how many pages the list has; /api/v1/comics/pages (book_id) answers the URLs of the book's page
 * images, which /comics/{id}/{n}.png draws (one shade per page number). An unknown book gives 404.
 */
public class ComicRoutes implements StubServer.Routes {
    static final int SECTIONS_PER_PAGE = 20;

    /** One published book. */
    static class Book {
        String id, name, introduction;
        int pages;
        boolean reversed;
        final List<Integer> sectionPages = new ArrayList<>();
    }

    private final Map<String, Book> books = new LinkedHashMap<>();

    @Override
    public void register(StubServer server) {
        server.route("/api/v1/comics/publish", r -> {
            Map<String, String> q = r.fields();
            Book book = new Book();
            book.name = q.get("name");
            book.introduction = q.getOrDefault("introduction", "");
            book.pages = Integer.parseInt(q.getOrDefault("pages", "0"));
            book.reversed = Boolean.parseBoolean(q.get("reversed"));
            int total = 0;
            for (String count : q.getOrDefault("sections", "").split(",")) {
                if (count.trim().isEmpty()) continue;
                book.sectionPages.add(Integer.parseInt(count.trim()));
                total += Integer.parseInt(count.trim());
            }
            if (book.name == null || book.pages <= 0 || total > book.pages) {
                r.reply(400, "{\"message\":\"name, pages and sections within the pages needed\"}");
                return;
            }
            synchronized (this) {
                book.id = String.valueOf(books.size() + 1);
                books.put(book.id, book);
            }
            r.reply(200, "{\"id\":\"" + book.id + "\"}");
        });
        server.route("/api/v1/comics/list", r -> {
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (Book book : books.values()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", book.id);
                    o.addProperty("name", book.name);
                    o.addProperty("introduction", book.introduction);
                    o.addProperty("cover", pageUrl(r, book, 1));
                    o.addProperty("section_count", book.sectionPages.size());
                    o.addProperty("reversed", book.reversed);
                    list.add(o);
                }
            }
            r.reply(200, list.toString());
        });
        server.route("/api/v1/comics/sections", r -> {
            Map<String, String> q = r.fields();
            Book book = book(r, q.get("book_id"));
            if (book == null) return;
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            boolean asc = !"false".equals(q.get("asc"));
            int count = book.sectionPages.size();
            JsonArray sections = new JsonArray();
            for (int i = (page - 1) * SECTIONS_PER_PAGE; i < Math.min(count, page * SECTIONS_PER_PAGE); i++) {
                int index = asc ? i : count - 1 - i;
                int start = 1;
                for (int k = 0; k < index; k++) start += book.sectionPages.get(k);
                JsonObject s = new JsonObject();
                s.addProperty("number", index + 1);
                s.addProperty("title", "第" + (index + 1) + "回");
                s.addProperty("start_page", start);
                s.addProperty("end_page", start + book.sectionPages.get(index) - 1);
                sections.add(s);
            }
            JsonObject answer = new JsonObject();
            answer.add("sections", sections);
            answer.addProperty("page_count", (count + SECTIONS_PER_PAGE - 1) / SECTIONS_PER_PAGE);
            r.reply(200, answer.toString());
        });
        server.route("/api/v1/comics/pages", r -> {
            Book book = book(r, r.fields().get("book_id"));
            if (book == null) return;
            JsonArray urls = new JsonArray();
            for (int n = 1; n <= book.pages; n++) urls.add(pageUrl(r, book, n));
            r.reply(200, urls.toString());
        });
        server.route("/comics/", r -> {
            String[] parts = r.path().split("/");
            Book book;
            synchronized (this) {
                book = parts.length == 4 ? books.get(parts[2]) : null;
            }
            int n = book == null ? 0 : Integer.parseInt(parts[3].replace(".png", ""));
            if (n < 1 || n > book.pages) {
                r.reply(404, "text/plain", new byte[0]);
                return;
            }
            r.reply(200, "image/png", page(n));
        });
    }

    private synchronized Book book(StubServer.Request r, String id) throws IOException {
        Book book = books.get(id);
        if (book == null) r.reply(404, "{\"message\":\"no such comic\"}");
        return book;
    }

    private static String pageUrl(StubServer.Request r, Book book, int n) {
        return "http://" + r.exchange.getRequestHeaders().getFirst("Host") + "/comics/" + book.id + "/" + n + ".png";
    }

    /** A 60x90 page, darker for higher page numbers. */
    private static byte[] page(int n) throws IOException {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int shade = Math.max(0, 255 - 10 * n);
        g.setColor(new Color(shade, shade, shade));
        g.fillRect(0, 0, 60, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
