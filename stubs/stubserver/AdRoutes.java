package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stand-in for the app server's goods list (GoodActivity): GET /api/v1/ads answers the goods it
 * offers as [{id, title, content, link, pic_link}], pic_link naming a picture among the app's
 * assets (what the screen's image loader reads). Other paths under it give 404.
 */
public class AdRoutes implements StubServer.Routes {

    /** id, title, content, link and pic_link of each good on offer. */
    private final String[][] goods = {
            {"1", "Budget planner", "A paper planner for a year of monthly budgets", "https://example.com/goods/1", "category_icon/ball_book.png"},
            {"2", "Travel wallet", "Holds cards, cash and receipts in three currencies", "https://example.com/goods/2", "category_icon/ball_travel.png"}};

    @Override
    public void register(StubServer server) {
        server.route("/api/v1/ads", r -> {
            if (!r.path().equals("/api/v1/ads")) {
                r.reply(404, "{\"result\":0}");
                return;
            }
            JsonArray list = new JsonArray();
            for (String[] good : goods) {
                JsonObject row = new JsonObject();
                String[] names = {"id", "title", "content", "link", "pic_link"};
                for (int i = 0; i < names.length; i++) row.addProperty(names[i], good[i]);
                list.add(row);
            }
            r.reply(200, list.toString());
        });
    }
}
