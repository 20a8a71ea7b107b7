package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import unnamed.GoogleSignInStandIn;

/**
 * Stand-in for the sync server (users, sync start, paged download, upload). It keeps, per account,
 * the newest copy of every row any device uploaded (and which rows were deleted), and hands a
 * device the rows other devices changed since its last sync time (its own changes too on a first
 * download, sync time 2000-01-01 00:00:00, as after a new install or a sync reset). Only a token
 * the stand-in sign-in gave out for the account is accepted; any other gets 403, which asks the
 * app for a new sign-in.
 */
public class SyncRoutes implements StubServer.Routes {

    /** Tables with their key column; record_table and images go on every page, the rest on page 1. */
    static final String[][] TABLES = {{"category_table", "hash_key"}, {"subcategory_table", "hash_key"},
            {"currency_table", "currency_code"}, {"payment_table", "hash_key"}, {"project_table", "hash_key"},
            {"payee_table", "hash_key"}, {"period_table", "hash_key"}, {"pref_table", "key"},
            {"carrier_table", "card_no"}, {"record_table", "hash_key"}, {"images", "hash_key"}};
    static final int PAGE_SIZE = 500;

    /** One stored row: its data (null once deleted), the server time it last changed and the device that changed it. */
    static class Row {
        JsonObject data;
        String updateTime;
        String changed;
        String device;
    }

    /** account -> table -> key -> row */
    private final Map<String, Map<String, Map<String, Row>>> accounts = new HashMap<>();
    /** account -> devices that registered */
    final Map<String, List<String>> devices = new HashMap<>();

    @Override
    public void register(StubServer server) {
        server.route("/api/v1/users", r -> {
            JsonObject body = body(r);
            if (!signedIn(body.get("user"), body.get("token"))) {
                r.reply(403, "{}");
                return;
            }
            synchronized (this) {
                List<String> list = devices.computeIfAbsent(body.get("user").getAsString(), k -> new ArrayList<>());
                if (!list.contains(text(body.get("device")))) list.add(text(body.get("device")));
            }
            r.reply(200, "{\"result\":\"ok\"}");
        });
        server.route("/api/v1/sync/start", r -> {
            JsonObject body = body(r);
            if (!signedIn(body.get("user"), body.get("token"))) {
                r.reply(403, "{}");
                return;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("sync_start_time", now());
            r.reply(200, reply.toString());
        });
        server.route("/api/v2/upload/upload_data", r -> {
            JsonObject body = body(r);
            if (!signedIn(body.get("user"), body.get("token"))) {
                r.reply(403, "{}");
                return;
            }
            store(body);
            r.reply(200, "{\"result\":\"ok\"}");
        });
        server.route("/api/v2/download/download_data", r -> {
            Map<String, String> q = r.fields();
            if (!GoogleSignInStandIn.isTokenOf(q.get("token"), q.get("user"))) {
                r.reply(403, "{}");
                return;
            }
            String since = q.getOrDefault("sync_time", "2000-01-01 00:00:00");
            int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
            r.reply(200, page(q.get("user"), q.get("device"), since, page).toString());
        });
    }

    private static JsonObject body(StubServer.Request r) {
        return JsonParser.parseString(r.text()).getAsJsonObject().getAsJsonObject("body");
    }

    private static boolean signedIn(JsonElement user, JsonElement token) {
        return GoogleSignInStandIn.isTokenOf(text(token), text(user));
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The current (not deleted) rows of one table of an account; the share links read records from here. */
    synchronized List<JsonObject> rows(String user, String table) {
        List<JsonObject> list = new ArrayList<>();
        for (Row row : accounts.getOrDefault(user, new HashMap<>()).getOrDefault(table, new HashMap<>()).values()) {
            if (row.data != null) list.add(row.data);
        }
        return list;
    }

    /** The rows of one table of an account that changed at or after since (data null once deleted), by key. */
    synchronized Map<String, Row> changed(String user, String table, String since) {
        Map<String, Row> map = new LinkedHashMap<>();
        for (Map.Entry<String, Row> row : changedRows(accounts.getOrDefault(user, new HashMap<>()).get(table), since, null)) {
            map.put(row.getKey(), row.getValue());
        }
        return map;
    }

    /** Keeps each uploaded row unless a newer copy is stored; a delete always removes the row's data. */
    private synchronized void store(JsonObject root) {
        Map<String, Map<String, Row>> account = accounts.computeIfAbsent(root.get("user").getAsString(), k -> new HashMap<>());
        String changed = now();
        for (String[] table : TABLES) {
            JsonObject set = root.getAsJsonObject(table[0]);
            if (set == null) continue;
            Map<String, Row> rows = account.computeIfAbsent(table[0], k -> new LinkedHashMap<>());
            for (String kind : new String[]{"insert", "update", "delete"}) {
                JsonArray list = set.getAsJsonArray(kind);
                if (list == null) continue;
                for (JsonElement e : list) {
                    JsonObject row = e.getAsJsonObject();
                    String key = text(row.get(table[1]));
                    String time = text(row.get("update_time"));
                    Row stored = rows.get(key);
                    if (key == null || (!kind.equals("delete") && stored != null && time != null
                            && stored.updateTime != null && stored.updateTime.compareTo(time) > 0)) continue;
                    stored = new Row();
                    stored.data = kind.equals("delete") ? null : row;
                    stored.updateTime = time;
                    stored.changed = changed;
                    stored.device = text(root.get("device"));
                    rows.put(key, stored);
                }
            }
        }
    }

    /** One page: records (and on page 1 every other table) changed at or after since, by another device. */
    private synchronized JsonObject page(String user, String device, String since, int page) {
        Map<String, Map<String, Row>> account = accounts.getOrDefault(user, new HashMap<>());
        List<Map.Entry<String, Row>> records = changedRows(account.get("record_table"), since, device);
        int pages = Math.max(1, (records.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonObject reply = new JsonObject();
        reply.addProperty("total_pages", pages);
        for (String[] table : TABLES) {
            List<Map.Entry<String, Row>> rows = changedRows(account.get(table[0]), since, device);
            if (table[0].equals("record_table")) {
                rows = rows.subList(Math.min(rows.size(), (page - 1) * PAGE_SIZE), Math.min(rows.size(), page * PAGE_SIZE));
            } else if (page > 1 && !table[0].equals("images")) {
                continue;
            } else if (page > 1) {
                rows = new ArrayList<>();
            }
            JsonArray update = new JsonArray();
            JsonArray delete = new JsonArray();
            for (Map.Entry<String, Row> row : rows) {
                if (row.getValue().data != null) {
                    update.add(row.getValue().data);
                } else {
                    JsonObject key = new JsonObject();
                    key.addProperty(table[1], row.getKey());
                    delete.add(key);
                }
            }
            JsonObject set = new JsonObject();
            set.add("delete", delete);
            set.add("update", update);
            reply.add(table[0], set);
        }
        return reply;
    }

    private static List<Map.Entry<String, Row>> changedRows(Map<String, Row> rows, String since, String device) {
        List<Map.Entry<String, Row>> list = new ArrayList<>();
        if (rows == null) return list;
        for (Map.Entry<String, Row> row : rows.entrySet()) {
            // A device has its own changes (or has deleted the row since), so they go back to it
            // only on its first download; with no device named, every change goes.
            boolean own = device != null && since.compareTo("2000-01-01 00:00:00") > 0 && Objects.equals(row.getValue().device, device);
            if (row.getValue().changed.compareTo(since) >= 0 && !own) list.add(row);
        }
        return list;
    }
}
