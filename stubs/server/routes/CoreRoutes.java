package server.routes;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Answer;
import server.StandInServer;

/**
 * Core routes on the stand-in server: the organisation's expense categories that
 * app.category.CategoryLoader fetches and caches.
 */
public class CoreRoutes implements StandInServer.Routes {

    public void register(StandInServer server) {
        // GET transaction/v1/category/?orgId=..[&wallet=..&txn_type=..]: res_data {"categories":
        // [{"id", "name", "state" ("1" enabled), "child": [subcategories alike], "questions"?}]}.
        server.get("transaction/v1/category/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            return Answer.ok(new JSONObject().put("categories", tree(exchange.store().list("categories"))));
        });
    }

    /** The categories with their defaults: enabled, no subcategories. */
    private static JSONArray tree(JSONArray categories) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = new JSONObject(categories.getJSONObject(i).toString());
            if (!category.has("state")) category.put("state", "1");
            category.put("child", tree(category.optJSONArray("child") == null ? new JSONArray() : category.getJSONArray("child")));
            result.put(category);
        }
        return result;
    }
}
