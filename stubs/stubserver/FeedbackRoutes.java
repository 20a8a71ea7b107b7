/*
 * Keeps every posted feedback or loan form in one in-memory list, with a flag for whether it was
 * accepted. Feedback is always accepted, and a loan is accepted only when loanAccepted passes. A
 * GET returns the stored forms of one tag. Any other path or tag gets 404.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Stand-in for the app's form endpoint /api/ (ApiClient.sendFeedback and sendLoan): a POSTed
 * form with tag=FEEDBACK is stored and answered {"result":1}; a tag=LOAN2 request is stored and
 * accepted ({"result":1}) when it names the applicant (mail, name, phone), answers all 13
 * questions and asks for an amount above 0 and at most LOAN_LIMIT, else rejected ({"result":0}).
 * GET /api/?tag=FEEDBACK (or LOAN2) lists what was stored under that tag, oldest first.
 */
public class FeedbackRoutes implements StubServer.Routes {

    static final BigDecimal LOAN_LIMIT = new BigDecimal(5000000);

    /** The stored forms, each with its tag. */
    private final JsonArray forms = new JsonArray();

    @Override
    public void register(StubServer server) {
        server.route("/api/", r -> {
            Map<String, String> form = r.fields();
            String tag = form.get("tag");
            if (!r.path().equals("/api/") || !("FEEDBACK".equals(tag) || "LOAN2".equals(tag))) {
                r.reply(404, "{\"result\":0}");
                return;
            }
            if (r.method().equals("GET")) {
                JsonArray list = new JsonArray();
                synchronized (this) {
                    for (int i = 0; i < forms.size(); i++) {
                        if (tag.equals(forms.get(i).getAsJsonObject().get("tag").getAsString())) list.add(forms.get(i));
                    }
                }
                r.reply(200, list.toString());
                return;
            }
            JsonObject stored = new JsonObject();
            form.forEach(stored::addProperty);
            boolean accepted = tag.equals("FEEDBACK") || loanAccepted(form);
            stored.addProperty("accepted", accepted);
            synchronized (this) {
                forms.add(stored);
            }
            r.reply(200, "{\"result\":" + (accepted ? 1 : 0) + "}");
        });
    }

    private static boolean loanAccepted(Map<String, String> form) {
        for (String field : new String[]{"mail", "name", "phone"}) {
            if (form.get(field) == null || form.get(field).trim().isEmpty()) return false;
        }
        try {
            for (int i = 1; i <= 13; i++) {
                if (Integer.parseInt(form.get("a" + i)) < 0) return false;
            }
            BigDecimal amount = new BigDecimal(form.get("amount"));
            return amount.signum() > 0 && amount.compareTo(LOAN_LIMIT) <= 0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
