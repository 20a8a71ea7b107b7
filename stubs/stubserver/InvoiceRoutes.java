/*
 * Holds carriers, their invoices and the winning lists in maps filled by the /einvoice/ posts. It
 * answers the carrier and winning-list queries from those maps, and only for callers that send the
 * app id served at key.txt. That id is a random UUID, so it changes on every start. An invoice
 * posted for a card that was never registered is not stored, and the post gets 404. The outage
 * flag affects only the winning-list route, which then answers 503 before it checks anything else.
 */
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the e-invoice platform (carrier invoice queries and the winning-number lists) and
 * for the S3 object that holds the app id it accepts.
 * - GET /andromoney-einvoice/key.txt: {"app_id": ...}, the id every query must carry (appID).
 * - /PB2CAPIVAN/invServ/InvServ action=carrierInvChk (cardType, cardNo, cardEncrypt, startDate,
 *   endDate yyyy/MM/dd, onlyWinningInv Y|N): {code, msg, details:[{invNum, sellerName, amount,
 *   invPeriod (yyyyMMMM, e.g. "20240304"), invDate:{year (ROC), month, date}}]};
 *   action=carrierInvDetail (same card fields, invNum): {code, invNum, invDate yyyyMMdd, amount,
 *   invoiceTime, sellerName, details:[{description, quantity, unitPrice, amount}]}.
 * - /PB2CAPIVAN/invapp/InvApp action=QryWinningList (invTerm, ROC yyyMM): the term's numbers, or
 *   code 901 while the term has none.
 * What the platform gets from citizens and sellers is posted here (form fields):
 * POST /einvoice/carriers (cardType, cardNo, cardEncrypt); POST /einvoice/invoices (cardNo,
 * invNum, invDate yyyyMMdd, invoiceTime, sellerName, amount, items "desc:qty:unitPrice;...");
 * POST /einvoice/winning (invTerm and the list's fields, e.g. superPrizeNo, firstPrizeNo1).
 * POST /einvoice/outage (down=true|false) takes the winning-list service down (HTTP 503 page) or up.
 */
public class InvoiceRoutes implements StubServer.Routes {

    private static final String[] LIST_FIELDS = {"superPrizeNo", "spcPrizeNo", "spcPrizeNo2", "spcPrizeNo3",
            "firstPrizeNo1", "firstPrizeNo2", "firstPrizeNo3", "firstPrizeNo4", "firstPrizeNo5", "firstPrizeNo6",
            "firstPrizeNo7", "firstPrizeNo8", "firstPrizeNo9", "firstPrizeNo10", "sixthPrizeNo1", "sixthPrizeNo2",
            "sixthPrizeNo3", "sixthPrizeNo4", "sixthPrizeNo5", "sixthPrizeNo6", "superPrizeAmt", "spcPrizeAmt",
            "firstPrizeAmt", "secondPrizeAmt", "thirdPrizeAmt", "fourthPrizeAmt", "fifthPrizeAmt", "sixthPrizeAmt"};

    private final String appId = UUID.randomUUID().toString();
    private final Map<String, Map<String, String>> carriers = new HashMap<>();
    private final Map<String, List<Map<String, String>>> invoices = new HashMap<>();
    private final Map<String, Map<String, String>> winning = new HashMap<>();
    private volatile boolean listServiceDown;

    @Override
    public void register(StubServer server) {
        server.route("/andromoney-einvoice/key.txt", r -> {
            byte[] key = ("{\"app_id\":\"" + appId + "\"}").getBytes(StandardCharsets.UTF_8);
            r.exchange.getResponseHeaders().set("ETag", etag(key));
            r.reply(200, "text/plain", key);
        });
        server.route("/einvoice/", r -> {
            Map<String, String> f = r.fields();
            synchronized (this) {
                if (r.path().endsWith("/carriers")) {
                    carriers.put(f.get("cardNo"), f);
                    invoices.putIfAbsent(f.get("cardNo"), new ArrayList<>());
                } else if (r.path().endsWith("/invoices") && invoices.containsKey(f.get("cardNo"))) {
                    invoices.get(f.get("cardNo")).add(f);
                } else if (r.path().endsWith("/winning")) {
                    winning.put(f.get("invTerm"), f);
                } else if (r.path().endsWith("/outage")) {
                    listServiceDown = Boolean.parseBoolean(f.get("down"));
                } else {
                    r.reply(404, "{\"code\":\"404\",\"msg\":\"not found\"}");
                    return;
                }
            }
            r.reply(200, "{\"code\":\"200\",\"msg\":\"ok\"}");
        });
        server.route("/PB2CAPIVAN/invServ/InvServ", r -> r.reply(200, carrierQuery(r.fields())));
        server.route("/PB2CAPIVAN/invapp/InvApp", r -> {
            Map<String, String> f = r.fields();
            Map<String, String> list;
            synchronized (this) {
                list = winning.get(f.get("invTerm"));
            }
            if (listServiceDown) {
                r.reply(503, "text/html", "<html><body>Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (!appId.equals(f.get("appID"))) {
                r.reply(200, error("998", "appID 錯誤"));
            } else if (list == null) {
                r.reply(200, error("901", "查無此期中獎號碼"));
            } else {
                StringBuilder json = new StringBuilder("{\"code\":\"200\",\"msg\":\"執行成功\",\"invoYm\":")
                        .append(quote(f.get("invTerm")));
                for (String field : LIST_FIELDS) {
                    json.append(',').append(quote(field)).append(':').append(quote(list.getOrDefault(field, "")));
                }
                r.reply(200, json.append('}').toString());
            }
        });
    }

    private synchronized String carrierQuery(Map<String, String> f) {
        if (!appId.equals(f.get("appID"))) return error("998", "appID 錯誤");
        Map<String, String> carrier = carriers.get(f.get("cardNo"));
        if (carrier == null || !carrier.get("cardEncrypt").equals(f.get("cardEncrypt"))
                || !carrier.get("cardType").equals(f.get("cardType"))) {
            return error("919", "載具號碼或驗證碼錯誤");
        }
        List<Map<String, String>> held = invoices.get(f.get("cardNo"));
        if ("carrierInvDetail".equals(f.get("action"))) {
            for (Map<String, String> inv : held) {
                if (inv.get("invNum").equals(f.get("invNum"))) return detail(inv);
            }
            return error("904", "查無此發票");
        }
        if (!"carrierInvChk".equals(f.get("action"))) return error("996", "action 錯誤");
        String start = f.get("startDate").replace("/", ""), end = f.get("endDate").replace("/", "");
        StringBuilder json = new StringBuilder("{\"code\":\"200\",\"msg\":\"執行成功\",\"details\":[");
        boolean first = true;
        for (Map<String, String> inv : held) {
            String date = inv.get("invDate");
            if (date.compareTo(start) < 0 || date.compareTo(end) > 0) continue;
            if ("Y".equals(f.get("onlyWinningInv")) && !wins(inv.get("invNum"), date)) continue;
            if (!first) json.append(',');
            first = false;
            int month = Integer.parseInt(date.substring(4, 6));
            int endMonth = (month + 1) / 2 * 2;
            json.append("{\"invNum\":").append(quote(inv.get("invNum")))
                    .append(",\"sellerName\":").append(quote(inv.get("sellerName")))
                    .append(",\"amount\":").append(quote(inv.get("amount")))
                    .append(",\"invPeriod\":").append(quote(String.format("%s%02d%02d", date.substring(0, 4), endMonth - 1, endMonth)))
                    .append(",\"invDate\":{\"year\":\"").append(Integer.parseInt(date.substring(0, 4)) - 1911)
                    .append("\",\"month\":\"").append(month)
                    .append("\",\"date\":\"").append(Integer.parseInt(date.substring(6, 8))).append("\"}}");
        }
        return json.append("]}").toString();
    }

    /** Whether the number wins in its term: a special number in full, or a first/extra number's last three digits. */
    private boolean wins(String invNum, String date) {
        int month = Integer.parseInt(date.substring(4, 6));
        Map<String, String> list = winning.get(String.format("%d%02d",
                Integer.parseInt(date.substring(0, 4)) - 1911, (month + 1) / 2 * 2));
        if (list == null) return false;
        String digits = invNum.substring(2);
        for (String field : LIST_FIELDS) {
            String no = list.get(field);
            if (no == null || no.isEmpty() || field.endsWith("Amt")) continue;
            if (field.startsWith("sup") || field.startsWith("spc") ? digits.equals(no) : digits.endsWith(no.substring(no.length() - 3))) {
                return true;
            }
        }
        return false;
    }

    private static String detail(Map<String, String> inv) {
        StringBuilder json = new StringBuilder("{\"code\":\"200\",\"msg\":\"執行成功\",\"invNum\":").append(quote(inv.get("invNum")))
                .append(",\"invDate\":").append(quote(inv.get("invDate")))
                .append(",\"amount\":").append(quote(inv.get("amount")))
                .append(",\"invoiceTime\":").append(quote(inv.getOrDefault("invoiceTime", "12:00:00")))
                .append(",\"sellerName\":").append(quote(inv.get("sellerName")))
                .append(",\"details\":[");
        String items = inv.getOrDefault("items", "");
        int n = 0;
        for (String item : items.isEmpty() ? new String[0] : items.split(";")) {
            String[] p = item.split(":");
            if (n++ > 0) json.append(',');
            json.append("{\"description\":").append(quote(p[0])).append(",\"quantity\":").append(quote(p[1]))
                    .append(",\"unitPrice\":").append(quote(p[2])).append(",\"amount\":")
                    .append(quote(String.valueOf(Integer.parseInt(p[1]) * Integer.parseInt(p[2])))).append('}');
        }
        return json.append("]}").toString();
    }

    /** The MD5 ETag the S3 client checks the bytes against. */
    private static String etag(byte[] data) {
        try {
            return "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String code, String msg) {
        return "{\"code\":\"" + code + "\",\"msg\":" + quote(msg) + "}";
    }

    private static String quote(String text) {
        if (text == null) return "null";
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
