package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.GoogleSignInStandIn;

/**
 * Stand-in for the app server's comment and share-link calls (ComicApi, form POSTs).
 * Comments: /api/v1/comments/create stores a comment on a record of owner_email (the poster when
 * absent); /list answers the comments on the records of payment_user_email (else the caller)
 * changed at or after "since", deleted ones marked is_delete; /update and /delete are for the
 * comment's author only. Share links: /api/v1/share_links/create makes a link to one project of the
 * caller (what the link list screen asks for) and answers its id; /show answers the link's title,
 * expired_date, editable (caller is its owner, or signed in on a writable link) and its records: the
 * owner's synced records of that project plus those added, less those removed; a signed-in caller
 * other than the owner is remembered as one the link is shared with. /list answers the caller's own
 * links and the live links shared with them (id, title, url, expired_date, writable);
 * /update_title, /update_expired_date, /update_permission, /delete, /add_records and
 * /delete_records are for the owner only (the two record calls also for any caller on a writable link). Every call but /show needs a token the stand-in sign-in
 * gave out for "user" (else 403); an expired or unknown link gives 404.
 */
public class CommentRoutes implements StubServer.Routes {

    /** One share link. */
    static class Link {
        String owner, project, title, expired = "N/A";
        boolean writable;
        final Set<String> visitors = new LinkedHashSet<>();
        final Set<String> added = new LinkedHashSet<>(), removed = new LinkedHashSet<>();
    }

    private final SyncRoutes sync;
    private final List<JsonObject> comments = new ArrayList<>();
    private final Map<String, Link> links = new java.util.LinkedHashMap<>();
    private int linkCount;

    public CommentRoutes(SyncRoutes sync) {
        this.sync = sync;
    }

    @Override
    public void register(StubServer server) {
        server.route("/api/v1/comments/create", r -> {
            Map<String, String> q = signedIn(r);
            if (q == null) return;
            if (empty(q.get("record_hash_key")) || empty(q.get("content"))) {
                r.reply(400, "{\"message\":\"record and content needed\"}");
                return;
            }
            JsonObject c = new JsonObject();
            String user = q.get("user");
            synchronized (this) {
                c.addProperty("id", String.valueOf(comments.size() + 1));
                c.addProperty("record_hash_key", q.get("record_hash_key"));
                c.addProperty("owner", empty(q.get("owner_email")) ? user : q.get("owner_email"));
                c.addProperty("user_email", user);
                c.addProperty("user_name", user.contains("@") ? user.substring(0, user.indexOf('@')) : user);
                c.addProperty("content", q.get("content"));
                c.addProperty("created_at", SyncRoutes.now());
                c.addProperty("changed", SyncRoutes.now());
                c.addProperty("is_delete", false);
                comments.add(c);
            }
            r.reply(200, "{\"result\":true}");
        });
        server.route("/api/v1/comments/list", r -> {
            Map<String, String> q = signedIn(r);
            if (q == null) return;
            String owner = empty(q.get("payment_user_email")) ? q.get("user") : q.get("payment_user_email");
            String since = q.getOrDefault("since", "");
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (JsonObject c : comments) {
                    if (owner.equals(c.get("owner").getAsString()) && c.get("changed").getAsString().compareTo(since) >= 0) {
                        list.add(c);
                    }
                }
            }
            r.reply(200, list.toString());
        });
        for (String action : new String[]{"update", "delete"}) {
            server.route("/api/v1/comments/" + action, r -> {
                Map<String, String> q = signedIn(r);
                if (q == null) return;
                synchronized (this) {
                    JsonObject c = null;
                    for (JsonObject each : comments) {
                        if (each.get("id").getAsString().equals(q.get("id"))) c = each;
                    }
                    if (c == null || !c.get("user_email").getAsString().equals(q.get("user"))) {
                        r.reply(403, "{\"message\":\"not your comment\"}");
                        return;
                    }
                    if (action.equals("delete")) c.addProperty("is_delete", true);
                    else c.addProperty("content", q.get("content"));
                    c.addProperty("changed", SyncRoutes.now());
                }
                r.reply(200, "{\"result\":true}");
            });
        }

        server.route("/api/v1/share_links/create", r -> {
            Map<String, String> q = signedIn(r);
            if (q == null) return;
            if (empty(q.get("project_hash_key"))) {
                r.reply(400, "{\"message\":\"project needed\"}");
                return;
            }
            Link link = new Link();
            link.owner = q.get("user");
            link.project = q.get("project_hash_key");
            link.title = q.get("title");
            for (JsonObject p : sync.rows(link.owner, "project_table")) {
                if (link.title == null && text(p.get("hash_key")).equals(link.project)) link.title = text(p.get("project_name"));
            }
            String id;
            synchronized (this) {
                id = "L" + (++linkCount);
                links.put(id, link);
            }
            r.reply(200, "{\"id\":\"" + id + "\"}");
        });
        server.route("/api/v1/share_links/show", r -> {
            Map<String, String> q = r.fields();
            Link link = link(r, q.get("id"));
            if (link == null) return;
            boolean signedIn = GoogleSignInStandIn.isTokenOf(q.get("token"), q.get("user"));
            boolean owner = link.owner.equals(q.get("user")) && signedIn;
            if (signedIn && !owner) {
                synchronized (this) {
                    link.visitors.add(q.get("user"));
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("title", link.title);
            reply.addProperty("expired_date", link.expired);
            reply.addProperty("editable", owner || (signedIn && link.writable));
            reply.add("records", records(link, owner));
            r.reply(200, reply.toString());
        });
        server.route("/api/v1/share_links/list", r -> {
            Map<String, String> q = signedIn(r);
            if (q == null) return;
            String base = "http://" + r.exchange.getRequestHeaders().getFirst("Host") + "/share/";
            JsonArray owned = new JsonArray(), shared = new JsonArray();
            synchronized (this) {
                for (Map.Entry<String, Link> e : links.entrySet()) {
                    Link link = e.getValue();
                    boolean mine = link.owner.equals(q.get("user"));
                    if (!mine && !(link.visitors.contains(q.get("user")) && live(link))) continue;
                    JsonObject row = new JsonObject();
                    row.addProperty("id", e.getKey());
                    row.addProperty("title", link.title);
                    row.addProperty("url", base + e.getKey());
                    row.addProperty("expired_date", link.expired);
                    row.addProperty("writable", link.writable);
                    (mine ? owned : shared).add(row);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("owned", owned);
            reply.add("shared", shared);
            r.reply(200, reply.toString());
        });
        for (String action : new String[]{"update_title", "update_expired_date", "update_permission", "delete", "add_records", "delete_records"}) {
            server.route("/api/v1/share_links/" + action, r -> {
                Map<String, String> q = signedIn(r);
                if (q == null) return;
                Link link = link(r, q.get("id"));
                if (link == null) return;
                if (!link.owner.equals(q.get("user")) && !(link.writable && action.endsWith("_records"))) {
                    r.reply(403, "{\"message\":\"not your link\"}");
                    return;
                }
                synchronized (this) {
                    if (action.equals("update_title")) link.title = q.get("title");
                    else if (action.equals("update_expired_date")) link.expired = expiry(q.get("expired_date"));
                    else if (action.equals("update_permission")) link.writable = Boolean.parseBoolean(q.get("writable"));
                    else if (action.equals("delete")) links.values().remove(link);
                    else for (JsonElement key : JsonParser.parseString(q.get("record_hash_keys")).getAsJsonArray()) {
                        (action.equals("add_records") ? link.added : link.removed).add(key.getAsString());
                        (action.equals("add_records") ? link.removed : link.added).remove(key.getAsString());
                    }
                }
                r.reply(200, "{\"result\":true}");
            });
        }
    }

    /** The request's fields when "user" holds a token of the stand-in sign-in; else answers 403. */
    private static Map<String, String> signedIn(StubServer.Request r) throws IOException {
        Map<String, String> q = r.fields();
        if (!GoogleSignInStandIn.isTokenOf(q.get("token"), q.get("user"))) {
            r.reply(403, "{\"message\":\"sign in again\"}");
            return null;
        }
        return q;
    }

    /** The link, unless unknown or expired (then answers 404). */
    private synchronized Link link(StubServer.Request r, String id) throws IOException {
        Link link = id == null ? null : links.get(id);
        if (link == null || !live(link)) {
            r.reply(404, "{\"message\":\"no such link\"}");
            return null;
        }
        return link;
    }

    private static boolean live(Link link) {
        return link.expired.equals("N/A") || link.expired.compareTo(SyncRoutes.now()) >= 0;
    }

    /** "N/A", or the date sent as y-M-d H:m:s written as yyyy-MM-dd HH:mm:ss (as SyncRoutes.now()). */
    private static String expiry(String sent) {
        if (sent == null || sent.equals("N/A")) return "N/A";
        String[] p = sent.trim().split("[- :]");
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                p.length > 3 ? Integer.parseInt(p[3]) : 23, p.length > 4 ? Integer.parseInt(p[4]) : 59, p.length > 5 ? Integer.parseInt(p[5]) : 59);
    }

    /** The link's records as ShareRecord reads them, with category names from the owner's tables. */
    private synchronized JsonArray records(Link link, boolean owner) {
        Map<String, String> names = new HashMap<>(), subNames = new HashMap<>();
        for (JsonObject c : sync.rows(link.owner, "category_table")) names.put(text(c.get("hash_key")), text(c.get("category")));
        for (JsonObject c : sync.rows(link.owner, "subcategory_table")) subNames.put(text(c.get("hash_key")), text(c.get("subcategory")));
        JsonArray list = new JsonArray();
        for (JsonObject row : sync.rows(link.owner, "record_table")) {
            String key = text(row.get("hash_key"));
            if (link.removed.contains(key) || !(link.added.contains(key) || link.project.equals(text(row.get("project"))))) continue;
            JsonObject record = new JsonObject();
            record.addProperty("hash_key", key);
            record.addProperty("date", text(row.get("date")));
            record.addProperty("category", names.get(text(row.get("category"))));
            record.addProperty("subcategory", subNames.get(text(row.get("sub_category"))));
            record.addProperty("amount", text(row.get("mount")));
            record.addProperty("amount_to_main", text(row.get("amount_to_main")));
            record.addProperty("currency_code", text(row.get("currency_code")));
            record.addProperty("remark", text(row.get("remark")));
            record.addProperty("payment_user_email", link.owner);
            String payment = text(row.get("out_payment"));
            record.addProperty("payment_hash_key", payment == null ? text(row.get("in_payment")) : payment);
            record.addProperty("deletable", owner);
            list.add(record);
        }
        return list;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
