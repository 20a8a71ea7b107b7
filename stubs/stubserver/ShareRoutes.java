/*
 * Keeps the shares in memory, keyed by payment_hash_key. The first successful share call creates
 * the account for its caller, and only that caller may share, unshare or list it later. A delete
 * never creates an account. The shared-data routes read the owner's rows from the SyncRoutes
 * instance passed in, so both hold one data set. In sharedPage, the pages are counted over the
 * owner's changed records in the account plus every deleted record key, whichever account it was
 * in. The named lists, currencies and photos ride along beside the page's records.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.GoogleSignInStandIn;

/**
 * Stand-in for the sync server's account-sharing endpoints (AccountShareActivity through
 * DatabaseManager.shareUser/deleteShare/fetchSharedUsers). It keeps, per account (payment_hash_key),
 * its owner and the users it is shared with: POST /api/v1/sync/owner_share_user_payment adds
 * share_user (pending until approved), POST /api/v1/sync/delete_share removes it, and
 * GET /api/v1/get_share_payment_datas/users_who_shared_by_owner lists [{email, is_approved}].
 * Only the owner, with a token the stand-in sign-in gave out for it, may do any of these (else 403).
 * GET /api/v1/get_share_payment_datas/payments_shared_by_others lists, for the signed-in user, each
 * account shared with them (there is no approval step here, so an invitation counts) as the owner's
 * last synced payment row plus the owner's email.
 * GET /api/v1/get_share_payment_datas hands such a user, page by page, the owner's rows of that
 * account changed since sync_time (see {@link #sharedPage}); anyone else gets 403.
 */
public class ShareRoutes implements StubServer.Routes {

    /** One account's shares. */
    static class Account {
        String owner;
        final Map<String, Boolean> approved = new LinkedHashMap<>();
    }

    /** The lists a record names by hash key: table and the record's column. */
    private static final String[][] NAMED = {{"category_table", "category"}, {"subcategory_table", "sub_category"},
            {"period_table", "period"}, {"payee_table", "payee"}, {"project_table", "project"}};

    /** payment_hash_key -> account */
    private final Map<String, Account> accounts = new HashMap<>();
    private final SyncRoutes sync;

    public ShareRoutes(SyncRoutes sync) {
        this.sync = sync;
    }

    @Override
    public void register(StubServer server) {
        server.route("/api/v1/sync/owner_share_user_payment", r -> {
            JsonObject body = JsonParser.parseString(r.text()).getAsJsonObject().getAsJsonObject("body");
            Account account = owned(body.get("user"), body.get("token"), body.get("owner_user"), text(body.get("payment_hash_key")), true);
            String user = text(body.get("share_user"));
            if (account == null || user == null) {
                r.reply(403, "{}");
                return;
            }
            synchronized (this) {
                account.approved.putIfAbsent(user, false);
            }
            r.reply(200, "{\"result\":\"ok\"}");
        });
        server.route("/api/v1/sync/delete_share", r -> {
            JsonObject body = JsonParser.parseString(r.text()).getAsJsonObject().getAsJsonObject("body");
            Account account = owned(body.get("user"), body.get("token"), body.get("owner_user"), text(body.get("payment_hash_key")), false);
            String user = text(body.get("share_user"));
            if (account == null || user == null) {
                r.reply(403, "{}");
                return;
            }
            boolean removed;
            synchronized (this) {
                removed = account.approved.remove(user) != null;
            }
            r.reply(removed ? 200 : 404, removed ? "{\"result\":\"ok\"}" : "{\"result\":\"no such share\"}");
        });
        server.route("/api/v1/get_share_payment_datas/users_who_shared_by_owner", r -> {
            Map<String, String> q = r.fields();
            if (!GoogleSignInStandIn.isTokenOf(q.get("token"), q.get("user")) || !q.get("user").equals(q.get("owner_user"))) {
                r.reply(403, "{}");
                return;
            }
            JsonArray list = new JsonArray();
            synchronized (this) {
                Account account = accounts.get(q.get("payment_hash_key"));
                if (account != null && account.owner.equals(q.get("owner_user"))) {
                    for (Map.Entry<String, Boolean> share : account.approved.entrySet()) {
                        JsonObject row = new JsonObject();
                        row.addProperty("email", share.getKey());
                        row.addProperty("is_approved", share.getValue());
                        list.add(row);
                    }
                }
            }
            r.reply(200, list.toString());
        });
        server.route("/api/v1/get_share_payment_datas/payments_shared_by_others", r -> {
            Map<String, String> q = r.fields();
            if (!GoogleSignInStandIn.isTokenOf(q.get("token"), q.get("user"))) {
                r.reply(403, "{}");
                return;
            }
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (Map.Entry<String, Account> account : accounts.entrySet()) {
                    if (!account.getValue().approved.containsKey(q.get("user"))) continue;
                    for (JsonObject payment : sync.rows(account.getValue().owner, "payment_table")) {
                        if (!account.getKey().equals(payment.get("hash_key").getAsString())) continue;
                        JsonObject row = payment.deepCopy();
                        row.addProperty("email", account.getValue().owner);
                        list.add(row);
                    }
                }
            }
            r.reply(200, list.toString());
        });
        server.route("/api/v1/get_share_payment_datas", r -> {
            Map<String, String> q = r.fields();
            String key = q.get("payment_hash_key");
            boolean shared;
            synchronized (this) {
                Account account = accounts.get(key);
                shared = account != null && account.owner.equals(q.get("owner_user")) && account.approved.containsKey(q.get("user"));
            }
            if (!shared || !GoogleSignInStandIn.isTokenOf(q.get("token"), q.get("user"))) {
                r.reply(403, "{}");
                return;
            }
            int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
            String since = q.getOrDefault("sync_time", "2000-01-01 00:00:00");
            r.reply(200, sharedPage(q.get("owner_user"), key, since, page).toString());
        });
    }

    /**
     * One page of the owner's account key, as the app reads it: {total_pages, datas: {table: [row
     * with is_delete]}}. The account's records changed since (a deleted one as its key with
     * is_delete), SyncRoutes.PAGE_SIZE a page; the categories, subcategories, periods, payees and
     * projects the page's records name, and on page 1 also those changed since that any of the
     * account's records names, the owner's changed currencies and the changed photos of the
     * account's records.
     */
    private JsonObject sharedPage(String owner, String key, String since, int page) {
        List<JsonObject> records = new ArrayList<>();
        for (Map.Entry<String, SyncRoutes.Row> row : sync.changed(owner, "record_table", since).entrySet()) {
            JsonObject data = row.getValue().data;
            if (data == null) records.add(deleted(row.getKey()));
            else if (inAccount(data, key)) records.add(kept(data));
        }
        int size = SyncRoutes.PAGE_SIZE;
        int pages = Math.max(1, (records.size() + size - 1) / size);
        records = records.subList(Math.min(records.size(), (page - 1) * size), Math.min(records.size(), page * size));
        List<JsonObject> account = new ArrayList<>();
        Set<String> accountKeys = new HashSet<>();
        for (JsonObject record : sync.rows(owner, "record_table")) {
            if (!inAccount(record, key)) continue;
            account.add(record);
            accountKeys.add(text(record.get("hash_key")));
        }
        JsonObject datas = new JsonObject();
        for (String[] list : NAMED) {
            Set<String> onPage = names(records, list[1]);
            Set<String> named = names(account, list[1]);
            Map<String, SyncRoutes.Row> changed = sync.changed(owner, list[0], since);
            JsonArray rows = new JsonArray();
            for (JsonObject row : sync.rows(owner, list[0])) {
                String name = text(row.get("hash_key"));
                if (onPage.contains(name) || page == 1 && named.contains(name) && changed.containsKey(name)) rows.add(kept(row));
            }
            datas.add(list[0], rows);
        }
        JsonArray recordRows = new JsonArray();
        records.forEach(recordRows::add);
        datas.add("record_table", recordRows);
        JsonArray currencies = new JsonArray();
        JsonArray images = new JsonArray();
        if (page == 1) {
            for (SyncRoutes.Row row : sync.changed(owner, "currency_table", since).values()) {
                if (row.data != null) currencies.add(row.data);
            }
            for (Map.Entry<String, SyncRoutes.Row> row : sync.changed(owner, "images", since).entrySet()) {
                JsonObject data = row.getValue().data;
                if (data == null) images.add(deleted(row.getKey()));
                else if (accountKeys.contains(text(data.get("record_hash_key")))) images.add(kept(data));
            }
        }
        datas.add("currency_table", currencies);
        datas.add("images", images);
        JsonObject reply = new JsonObject();
        reply.addProperty("total_pages", pages);
        reply.add("datas", datas);
        return reply;
    }

    private static boolean inAccount(JsonObject record, String key) {
        return key.equals(text(record.get("in_payment"))) || key.equals(text(record.get("out_payment")));
    }

    private static Set<String> names(List<JsonObject> records, String column) {
        Set<String> names = new HashSet<>();
        for (JsonObject record : records) names.add(text(record.get(column)));
        return names;
    }

    private static JsonObject kept(JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.addProperty("is_delete", false);
        return copy;
    }

    private static JsonObject deleted(String key) {
        JsonObject row = new JsonObject();
        row.addProperty("hash_key", key);
        row.addProperty("is_delete", true);
        return row;
    }

    /**
     * The account the signed-in owner may change (created for the first share when create is
     * set), or null when the caller is not its owner or not signed in.
     */
    private synchronized Account owned(JsonElement user, JsonElement token, JsonElement owner, String key, boolean create) {
        String name = text(user);
        if (key == null || !GoogleSignInStandIn.isTokenOf(text(token), name) || !name.equals(text(owner))) return null;
        Account account = accounts.get(key);
        if (account == null && create) {
            account = new Account();
            account.owner = name;
            accounts.put(key, account);
        }
        return account != null && account.owner.equals(name) ? account : null;
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
