package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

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
 */
public class ShareRoutes implements StubServer.Routes {

    /** One account's shares. */
    static class Account {
        String owner;
        final Map<String, Boolean> approved = new LinkedHashMap<>();
    }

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
