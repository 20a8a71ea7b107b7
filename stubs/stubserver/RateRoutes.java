/*
 * Computes each rate from a fixed table as amount × perDollar[to] ÷ perDollar[from]. For example,
 * a=10 from USD to TWD gives 10 × 32 ÷ 1 = 320, and the page shows "10 USD = <span class=bld>320
 * TWD</span>".
 */
package stubserver;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the exchange-rate page (MoneyUtils.fetchExchangeRate): GET /finance/converter with
 * query fields a (amount), from and to answers a page whose "result" line reads
 * "a FROM = <span class=bld>X TO</span>", X computed from the table of units per US dollar below.
 * A currency missing from the table gives a page without that line, which the app reads as
 * "no rate".
 */
public class RateRoutes implements StubServer.Routes {

    /** Units of each currency one US dollar buys. */
    private final Map<String, BigDecimal> perDollar = new HashMap<>();

    public RateRoutes() {
        String[][] table = {{"USD", "1"}, {"TWD", "32"}, {"JPY", "150"}, {"EUR", "0.92"}, {"GBP", "0.8"},
                {"CNY", "7.2"}, {"HKD", "7.8"}, {"KRW", "1350"}, {"AUD", "1.5"}, {"CAD", "1.36"}};
        for (String[] row : table) perDollar.put(row[0], new BigDecimal(row[1]));
    }

    @Override
    public void register(StubServer server) {
        server.route("/finance/converter", request -> {
            Map<String, String> fields = request.fields();
            String from = fields.get("from"), to = fields.get("to");
            StringBuilder page = new StringBuilder("<html><body>\n<div id=currency_converter>\n");
            if (perDollar.containsKey(from) && perDollar.containsKey(to)) {
                BigDecimal amount = new BigDecimal(fields.containsKey("a") ? fields.get("a") : "1");
                BigDecimal value = amount.multiply(perDollar.get(to))
                        .divide(perDollar.get(from), MathContext.DECIMAL64).stripTrailingZeros();
                page.append("<div id=currency_converter_result>").append(amount.toPlainString()).append(' ')
                        .append(from).append(" = <span class=bld>").append(value.toPlainString()).append(' ')
                        .append(to).append("</span>\n");
            }
            page.append("</div>\n</body></html>\n");
            request.reply(200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
        });
    }
}
