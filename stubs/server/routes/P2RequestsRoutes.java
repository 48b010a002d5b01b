package server.routes;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Answer;
import server.Exchange;
import server.StandInServer;

/**
 * Routes of part P2 (requests) on the stand-in server: the paths that app/request classes call and
 * that no other part's job answers. Each needs a session (401 "Please login again." without one),
 * checks what the request class sends and keeps what is posted in the store.
 */
public class P2RequestsRoutes implements StandInServer.Routes {

    public void register(StandInServer server) {
        // DaTransactionRequest: links a transaction to a report's daily allowance
        // (container, resource_id, txn_id, da_category, amount, currency_id).
        server.post("daily-allowance/v1/da-created-txn/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            String amount = exchange.param("amount");
            if (amount == null || !amount.matches("\\d+(\\.\\d+)?") || Double.parseDouble(amount) <= 0)
                return Answer.error(400, "Enter a valid amount");
            JSONObject txn = new JSONObject().put("id", exchange.store().nextId("da-txn")).put("da_txn", true);
            for (String key : new String[]{"container", "resource_id", "txn_id", "da_category", "amount", "currency_id"})
                txn.put(key, exchange.param(key));
            exchange.store().list("da_created_txns").put(txn);
            return Answer.ok("Daily allowance added", txn);
        });
        // DaAllowanceCall: the daily allowance transactions of one report (container, resource_id).
        server.get("daily-allowance/v1/da-created-txn/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONArray all = exchange.store().list("da_created_txns");
            JSONArray found = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject txn = all.getJSONObject(i);
                if (txn.optString("container").equals(exchange.param("container"))
                        && txn.optString("resource_id").equals(exchange.param("resource_id")))
                    found.put(txn);
            }
            return Answer.ok(new JSONObject().put("transactions", found));
        });
        // ReportSubmitListener: a new report, multipart; each file named in extra_information_dict
        // (content_type_id set) comes as a part named by its path.
        server.post("report/v1/report/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            if (exchange.param("name") == null || exchange.param("name").isEmpty())
                return Answer.error(400, "Report name is required");
            JSONArray attachments = new JSONArray();
            if (exchange.param("content_type_id") != null) {
                JSONObject extra = new JSONObject(exchange.param("extra_information_dict"));
                for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                    JSONArray paths = extra.optJSONArray(keys.next());
                    for (int i = 0; paths != null && i < paths.length(); i++) {
                        Exchange.FilePart part = exchange.file(paths.getString(i));
                        if (part == null) return Answer.error(400, "Attachment missing: " + paths.getString(i));
                        attachments.put(new JSONObject().put("file_name", part.fileName).put("size", part.bytes.length));
                    }
                }
            }
            JSONObject report = new JSONObject().put("report_id", exchange.store().nextId("report"))
                    .put("name", exchange.param("name")).put("description", exchange.param("description"))
                    .put("wallet", exchange.param("wallet")).put("attachments", attachments);
            exchange.store().list("reports").put(report);
            return Answer.ok("Report created", report);
        });
    }
}
