/*
 * Records every POST to /recoveryemail, including those without an e-mail, and reports failure
 * only when the e-mail is missing or blank. Any method other than POST gets the recorded list.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the recovery mail service (RecoveryEmailRequester): POST /recoveryemail with form
 * fields email and password records the request and answers {"result":"send email ok"}, or
 * {"result":"send email failed"} when no e-mail is given. GET /recoveryemail lists the recorded
 * requests as [{"email":..,"password":..},..].
 */
public class MailRoutes implements StubServer.Routes {

    private final List<Map<String, String>> sent = new ArrayList<>();

    @Override
    public void register(StubServer server) {
        server.route("/recoveryemail", request -> {
            if (!request.method().equals("POST")) {
                StringBuilder list = new StringBuilder("[");
                synchronized (sent) {
                    for (Map<String, String> mail : sent) {
                        if (list.length() > 1) list.append(',');
                        list.append("{\"email\":").append(quote(mail.get("email")))
                                .append(",\"password\":").append(quote(mail.get("password"))).append('}');
                    }
                }
                request.reply(200, list.append(']').toString());
                return;
            }
            Map<String, String> fields = request.fields();
            String email = fields.get("email");
            boolean ok = email != null && !email.trim().isEmpty();
            synchronized (sent) {
                sent.add(fields);
            }
            request.reply(200, "{\"result\":\"" + (ok ? "send email ok" : "send email failed") + "\"}");
        });
    }

    private static String quote(String text) {
        if (text == null) return "null";
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
