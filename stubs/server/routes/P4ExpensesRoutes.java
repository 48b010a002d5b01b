package server.routes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import server.Answer;
import server.Exchange;
import server.StandInServer;

/**
 * Routes of part P4 (expenses) of the stand-in backend. The organisation's expense types and extra
 * fields are the seed's "p4_expense_types" and "p4_extra_fields"; expenses are kept in the shared
 * list "expenses" in the shape the app's TransactionParser reads (txn_type, wallet and category as
 * JSON text), with the plain fields the other parts' routes read beside them (user_id, wallet_id,
 * wallet_name, date yyyy-MM-dd, status "Unsubmitted" until a report takes it).
 */
public class P4ExpensesRoutes implements StandInServer.Routes {

    static final String DATE = "yyyy-MM-dd HH:mm:ss";

    @Override
    public void register(StandInServer server) {
        // expense types and extra fields
        server.get("transaction/v1/transactiontype/", exchange ->
                Answer.ok(new JSONObject().put("transaction_type", exchange.store().list("p4_expense_types"))));
        server.get("transaction/v1/transactiontype/id/", exchange -> {
            JSONObject type = exchange.store().find("p4_expense_types", "id", exchange.param("id"));
            if (type == null) return Answer.error(400, "Expense type not found");
            return Answer.ok(new JSONObject().put("transaction_type", type));
        });
        server.get("extrafields/v1/extrafields", exchange ->
                Answer.ok(new JSONObject().put("struct_details", exchange.store().list("p4_extra_fields"))));

        // exchange rates (the seed's "p4_exchange_rates": a currency's value in the organisation's currency)
        server.get("transaction/v1/currency-conversion-rate/", exchange -> {
            JSONObject rate = exchange.store().find("p4_exchange_rates", "currency_code", exchange.param("currency_id"));
            if (rate == null) return Answer.error(400, "No exchange rate for this currency");
            return Answer.ok(new JSONObject().put("conversion_rate", rate.getString("rate")));
        });

        // expenses
        server.post("transaction/v1/transaction/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject expense = new JSONObject().put("txn_id", exchange.store().nextId("txn"))
                    .put("user_id", user.getString("user_id")).put("user", user.getString("user_id"))
                    .put("status", "Unsubmitted").put("created_on", now());
            String error = fill(exchange, expense);
            if (error != null) return Answer.error(400, error);
            expense.put("bill_urls", bills(server, exchange, expense.getString("txn_id"), new JSONArray()));
            exchange.store().list("expenses").put(expense);
            return Answer.ok("Expense added", new JSONObject().put("transaction", expense));
        });
    }

    /** Copies the posted expense fields onto the stored expense; gives the error to answer, if any. */
    static String fill(Exchange exchange, JSONObject expense) throws Exception {
        String amount = exchange.param("currency_amount");
        if (amount == null || amount.isEmpty()) return "Amount is required";
        if (Double.parseDouble(amount) <= 0) return "Amount should be greater than zero";
        JSONObject type = exchange.store().find("p4_expense_types", "id", exchange.param("txn_type"));
        if (type == null) return "Expense type not found";
        JSONObject wallet = exchange.store().find("wallets", "wallet_id", exchange.param("wallet"));
        if (wallet == null) return "Wallet not found";
        expense.put("currency_amount", amount)
                .put("amount", exchange.param("amount") != null ? exchange.param("amount") : amount)
                .put("currency", exchange.param("currency"))
                .put("payee_merchant", orEmpty(exchange.param("payee_merchant")))
                .put("description", orEmpty(exchange.param("description")))
                .put("txn_date", exchange.param("txn_date"))
                .put("date", exchange.param("txn_date") != null ? exchange.param("txn_date").split(" ")[0] : "")
                .put("txn_type", new JSONObject().put("id", type.getString("id")).put("name", type.getString("name")).toString())
                .put("wallet", new JSONObject().put("id", wallet.getString("wallet_id")).put("name", wallet.getString("wallet_name")).toString())
                .put("wallet_id", wallet.getString("wallet_id")).put("wallet_name", wallet.getString("wallet_name"))
                .put("multi_user", type.optBoolean("multi_user")).put("editable", true).put("splitable", true)
                .put("removable", true).put("is_report_txn", false).put("updated_on", now());
        String category = exchange.param("category");
        if (category != null && !category.isEmpty()) {
            JSONObject found = category(exchange, category);
            if (found == null) return "Category not found";
            expense.put("category", new JSONObject().put("id", category).put("name", found.getString("name")).toString());
        }
        if (exchange.param("extra_information_dict") != null) expense.put("extra_field", exchange.param("extra_information_dict"));
        return null;
    }

    /** Adds the bill posted in the "files" part to an expense's bill list (its address on this server). */
    static JSONArray bills(StandInServer server, Exchange exchange, String txnId, JSONArray urls) {
        Exchange.FilePart file = exchange.file("files");
        if (file != null && file.bytes.length > 0) urls.put(server.baseUrl() + "p4/bills/" + txnId + "/" + file.fileName);
        return urls;
    }

    /** The seed category (or sub-category) of that id. */
    static JSONObject category(Exchange exchange, String id) throws Exception {
        JSONArray all = exchange.store().list("categories");
        for (int i = 0; i < all.length(); i++) {
            JSONObject category = all.getJSONObject(i);
            if (id.equals(category.optString("id"))) return category;
            JSONArray children = category.optJSONArray("child");
            for (int j = 0; children != null && j < children.length(); j++) {
                if (id.equals(children.getJSONObject(j).optString("id"))) return children.getJSONObject(j);
            }
        }
        return null;
    }

    static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
