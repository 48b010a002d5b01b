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
 * Expense routes of the stand-in backend. The organisation's expense types, extra
 * fields and exchange rates are the seed's "expense_types", "expense_extra_fields" and
 * "exchange_rates" (SEED below where seed.json has none); expenses are kept in the shared
 * list "expenses" in the shape the app's TransactionParser reads (txn_type, wallet and category as
 * JSON text), with the plain fields the other parts' routes read beside them (user_id, wallet_id,
 * wallet_name, date yyyy-MM-dd, status "Unsubmitted" until a report takes it). The extra fields'
 * lookups read "gstin_register" (taxpayers by GSTIN), "entities" (the organisation's
 * entities that a container field picks from) and "entity_configs" (where a picked entity's
 * values go on a form). The smart scan reads bills by OCR into drafts for the users of "ocr_users"; the
 * others' scans are the quick (lite) one.
 */
public class ExpensesRoutes implements StandInServer.Routes {

    static final String DATE = "yyyy-MM-dd HH:mm:ss";

    /** The expenses' part of the seed, used where stubs/server/seed.json has no list of that name. */
    static final String SEED = """
        {
          "expense_types": [
              {"id": "et1", "name": "Cash expense", "descrip": "Paid by the employee", "txn_type": "1", "type_identifier": "N-HPCTU", "multi_user": true, "is_auto_mileage": false, "is_auto_amount": false, "allow_multi_day_txn": true, "removable": true, "is_self_mileage": false, "self_mileage_conf": {}, "cloneable": true, "disputable": false, "is_admin_type": false, "default_wallet": "wallet-1", "extra_fields_config": "{\\"extra_fields_pk_list\\": [\\"101\\", \\"102\\"], \\"category\\": true, \\"show_percentage\\": false}"},
              {"id": "et-car", "name": "Car mileage", "descrip": "Own car, tracked", "txn_type": "1", "type_identifier": "N-CAR", "multi_user": false, "is_auto_mileage": true, "auto_mileage_conf": {"Start Location": {"path": "merchant_name"}, "End Location": {"path": "description"}}, "is_auto_amount": false, "allow_multi_day_txn": false, "removable": true, "is_self_mileage": false, "self_mileage_conf": {}, "cloneable": false, "disputable": false, "is_admin_type": false, "default_wallet": "wallet-1", "extra_fields_config": "{\\"extra_fields_pk_list\\": [], \\"category\\": true, \\"show_percentage\\": false}"},
              {"id": "et-self", "name": "Self mileage", "descrip": "Own car, stops", "txn_type": "1", "type_identifier": "N-SELF", "multi_user": false, "is_auto_mileage": false, "auto_mileage_conf": {}, "is_auto_amount": false, "allow_multi_day_txn": false, "removable": true, "is_self_mileage": true, "self_mileage_conf": {"Start Location": {"path": "merchant_name"}, "End Location": {"path": "description"}, "Distance": {"extra_field_id": "114"}, "Location Detection": "Manual"}, "cloneable": false, "disputable": false, "is_admin_type": false, "default_wallet": "wallet-1", "extra_fields_config": "{\\"extra_fields_pk_list\\": [], \\"category\\": true, \\"show_percentage\\": false}"},
              {"id": "et2", "name": "Travel card", "descrip": "Paid with the company card", "txn_type": "1", "type_identifier": "N-CARD", "multi_user": false, "is_auto_mileage": false, "is_auto_amount": false, "allow_multi_day_txn": false, "removable": true, "is_self_mileage": false, "self_mileage_conf": {}, "cloneable": true, "disputable": true, "is_admin_type": false, "default_wallet": "wallet-1", "extra_fields_config": "{\\"extra_fields_pk_list\\": [\\"101\\"], \\"category\\": true, \\"show_percentage\\": true}"},
              {"id": "et-da", "name": "Daily allowance", "descrip": "Per diem", "txn_type": "2", "is_admin_type": true, "self_mileage_conf": {}}
          ],
          "expense_extra_fields": [
              {"field_id": "101", "name": "Project code", "name_type": "text", "field_type": "text", "values": "", "is_mandate": true, "res_owner_editable": true, "is_hidden": false, "is_invisible": false, "index_number": 1, "content_type": "transaction", "regex_json": {}, "is_expression": {}},
              {"field_id": "102", "name": "Client", "name_type": "dropdown", "field_type": "dropdown", "values": {"Acme Corp": {}, "Globex": {}}, "is_mandate": false, "res_owner_editable": true, "is_hidden": false, "is_invisible": false, "index_number": 2, "content_type": "transaction", "regex_json": {}, "is_expression": {}},
              {"field_id": "111", "name": "Vendor GSTIN", "name_type": "text", "field_type": "gstin", "values": "", "is_mandate": false, "res_owner_editable": true, "is_hidden": false, "is_invisible": false, "index_number": 3, "max_attachment": 0, "content_type": "transaction", "regex_json": {}, "is_expression": {"tradeNam": "112"}},
              {"field_id": "112", "name": "Vendor trade name", "name_type": "text", "field_type": "text", "values": "", "is_mandate": false, "res_owner_editable": true, "is_hidden": false, "is_invisible": false, "index_number": 4, "max_attachment": 0, "content_type": "transaction", "regex_json": {}, "is_expression": {}},
              {"field_id": "113", "name": "Vendor", "name_type": "con_type", "field_type": "con_type", "which_type": "ct-vendor", "values": "", "is_mandate": false, "res_owner_editable": true, "is_hidden": false, "is_invisible": false, "index_number": 5, "max_attachment": 0, "content_type": "transaction", "regex_json": {}, "is_expression": {}},
              {"field_id": "114", "name": "Distance (km)", "name_type": "number", "field_type": "number", "values": "", "is_mandate": false, "res_owner_editable": true, "is_hidden": false, "is_invisible": false, "index_number": 6, "max_attachment": 0, "content_type": "transaction", "regex_json": {}, "is_expression": {}, "is_dependent_on": {"field": "txn_type", "field_key": ["et-self"]}}
          ],
          "gstin_register": [
              {"gstin": "27AAPFU0939F1ZV", "tradeNam": "Sharma Traders", "lgnm": "Sharma Traders LLP"},
              {"gstin": "29AAGCS1234K1Z5", "tradeNam": "Sharma Electricals", "lgnm": "Sharma Electricals Pvt Ltd"}
          ],
          "entities": [
              {"rct_id": "rct1", "ct_id": "ct-vendor", "ct_name": "Vendor", "extra_fields": {"Name": {"field_id": "v-name", "field_type": "alias", "name_type": "text", "field_value": "Sharma Traders", "index_number": 1}, "GSTIN": {"field_id": "v-gstin", "field_type": "text", "name_type": "text", "field_value": "27AAPFU0939F1ZV", "index_number": 2}, "City": {"field_id": "v-city", "field_type": "text", "name_type": "text", "field_value": "Pune", "index_number": 3}}},
              {"rct_id": "rct2", "ct_id": "ct-vendor", "ct_name": "Vendor", "extra_fields": {"Name": {"field_id": "v-name", "field_type": "alias", "name_type": "text", "field_value": "Sharma Electricals", "index_number": 1}, "GSTIN": {"field_id": "v-gstin", "field_type": "text", "name_type": "text", "field_value": "29AAGCS1234K1Z5", "index_number": 2}, "City": {"field_id": "v-city", "field_type": "text", "name_type": "text", "field_value": "Bengaluru", "index_number": 3}}},
              {"rct_id": "rct3", "ct_id": "ct-vendor", "ct_name": "Vendor", "extra_fields": {"Name": {"field_id": "v-name", "field_type": "alias", "name_type": "text", "field_value": "Globex Supplies", "index_number": 1}, "GSTIN": {"field_id": "v-gstin", "field_type": "text", "name_type": "text", "field_value": "07AABCG5678M1Z2", "index_number": 2}, "City": {"field_id": "v-city", "field_type": "text", "name_type": "text", "field_value": "Delhi", "index_number": 3}}}
          ],
          "entity_configs": [
              {"source": "ct-vendor", "destination": "4", "data_map": [{"source_id": "v-gstin", "destination_id": "111"}]}
          ],
          "ocr_users": [
              {"user_id": "user-1"}
          ],
          "exchange_rates": [
              {"currency_code": "840", "alpha_code": "USD", "rate": "83.10"},
              {"currency_code": "978", "alpha_code": "EUR", "rate": "90.25"},
              {"currency_code": "356", "alpha_code": "INR", "rate": "1"}
          ]
        }
        """;

    @Override
    public void register(StandInServer server) {
        try {
            JSONObject seed = new JSONObject(SEED);
            for (String list : seed.keySet()) {
                if (!server.store().seed().has(list)) server.store().seed().put(list, seed.getJSONArray(list));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("the expenses' seed is no JSON object", e);
        }
        // expense types and extra fields
        // the organisation's admin types (the daily allowance's) only for a privileged list (is_admin=1)
        server.get("transaction/v1/transactiontype/", exchange -> {
            JSONArray types = new JSONArray();
            for (JSONObject type : ReportsRoutes.items(exchange.store().list("expense_types")))
                if (!type.optBoolean("is_admin_type") || "1".equals(exchange.param("is_admin"))) types.put(type);
            return Answer.ok(new JSONObject().put("transaction_type", types));
        });
        server.get("transaction/v1/transactiontype/id/", exchange -> {
            JSONObject type = exchange.store().find("expense_types", "id", exchange.param("id"));
            if (type == null) return Answer.error(400, "Expense type not found");
            return Answer.ok(new JSONObject().put("transaction_type", type));
        });
        // the expense's fields (resource "transaction", or looked up by field_id); other resources' forms are not the expense's
        server.get("extrafields/v1/extrafields", exchange -> exchange.param("resource_name") != null && !"transaction".equals(exchange.param("resource_name"))
                ? null : Answer.ok(new JSONObject().put("struct_details", exchange.store().list("expense_extra_fields"))));

        // a GSTIN field: the register's entry of that GSTIN, each of its values under the field that the GSTIN field's
        // is_expression names for it ({"tradeNam": "112"} gives {"112": trade name})
        server.get("extrafields/v1/get_gstin_values/", exchange -> {
            JSONObject field = exchange.store().find("expense_extra_fields", "field_id", exchange.param("ef_id"));
            JSONObject entry = exchange.store().find("gstin_register", "gstin", exchange.param("gstin"));
            if (field == null) return Answer.error(400, "Extra field not found");
            if (entry == null) return Answer.error(400, "No taxpayer is registered under this GSTIN");
            JSONObject map = field.optJSONObject("is_expression"), values = new JSONObject();
            for (String key : map == null ? new JSONObject().keySet() : map.keySet()) if (entry.has(key)) values.put(map.getString(key), entry.getString(key));
            return Answer.ok(values);
        });
        // a container field: the organisation's entities of the field's type ("entities"), found by their alias
        // (global search) or filtered by their fields' values (the options, "query" {field id: text}); the
        // entity type's fields as the filter's fields; how a picked entity's values map onto the form's fields
        server.get("extrafields/v1/getcontypeoptions/", exchange -> {
            JSONObject field = exchange.store().find("expense_extra_fields", "field_id", exchange.param("extra_field_id"));
            if (field == null) return Answer.error(400, "Extra field not found");
            String query = exchange.param("query");
            JSONObject filters = query != null && query.trim().startsWith("{") ? new JSONObject(query) : new JSONObject();
            JSONArray found = new JSONArray(), all = exchange.store().list("entities");
            for (int i = 0; i < all.length(); i++) {
                JSONObject entity = all.getJSONObject(i);
                boolean matches = entity.optString("ct_id").equals(field.optString("which_type"));
                for (String id : filters.keySet()) matches &= value(entity, id, false).contains(filters.getString(id).toLowerCase(Locale.ROOT));
                if (matches) found.put(entity);
            }
            return Answer.ok(new JSONObject().put("count", found.length()).put("result", page(exchange, found)));
        });
        server.get("entity/v1/global-search/", exchange -> {
            String alias = exchange.param("alias") == null ? "" : exchange.param("alias").toLowerCase(Locale.ROOT);
            JSONArray found = new JSONArray(), all = exchange.store().list("entities");
            for (int i = 0; i < all.length(); i++) {
                JSONObject entity = all.getJSONObject(i);
                if (entity.optString("ct_id").equals(exchange.param("dest_ct_id")) && value(entity, null, true).contains(alias)) found.put(entity);
            }
            JSONArray page = page(exchange, found);
            JSONObject values = new JSONObject();
            for (int i = 0; i < page.length(); i++) values.put(page.getJSONObject(i).getString("rct_id"), page.get(i));
            return Answer.ok(new JSONObject().put("count", found.length()).put("values", values));
        });
        server.get("search/v1/searchfields/", exchange -> {
            if (!"user_running_ct".equals(exchange.param("content_type"))) return null;
            JSONArray fields = new JSONArray(), all = exchange.store().list("entities");
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject entity = all.getJSONObject(i), values = entity.getJSONObject("extra_fields");
                if (!entity.optString("ct_id").equals(exchange.param("ct_id"))) continue;
                for (String name : values.keySet()) {
                    String id = values.getJSONObject(name).getString("field_id");
                    if (seen.add(id)) fields.put(new JSONObject().put("meta_id", id).put("display_name", name).put("field_type", "text"));
                }
            }
            return Answer.ok(new JSONObject().put("fields", fields));
        });
        server.get("entity/v1/fetch-config/", exchange -> {
            JSONArray found = new JSONArray(), all = exchange.store().list("entity_configs");
            for (int i = 0; i < all.length(); i++) {
                JSONObject config = all.getJSONObject(i);
                if (config.optString("destination").equals(exchange.param("parent_ct_id")) && config.optString("source").equals(exchange.param("attaching_ct_id")))
                    found.put(config);
            }
            return Answer.ok(found);
        });

        // exchange rates (the seed's "exchange_rates": a currency's value in the organisation's currency)
        server.get("transaction/v1/currency-conversion-rate/", exchange -> {
            JSONObject rate = exchange.store().find("exchange_rates", "currency_code", exchange.param("currency_id"));
            if (rate == null) return Answer.error(400, "No exchange rate for this currency");
            return Answer.ok(new JSONObject().put("conversion_rate", rate.getString("rate")));
        });

        // lists: the user's expenses by status, drafts and the expenses colleagues shared; an admin's
        // list of everyone's; the filter fields of an expense list
        server.get("search/v1/search/", this::search);
        server.get("search/v1/searchfields/", exchange -> {
            if (!LISTS.contains("," + exchange.param("content_type") + ",")) return null;
            JSONArray fields = new JSONArray()
                    .put(new JSONObject().put("meta_id", "search").put("display_name", "search").put("field_type", "text"))
                    .put(new JSONObject().put("meta_id", "category").put("display_name", "Category").put("field_type", "dropdown")
                            .put("url", "filters/categories/").put("behaviour", "multiselect"));
            return Answer.ok(new JSONObject().put("fields", fields));
        });
        server.get("filters/categories/", exchange -> {
            JSONArray choices = new JSONArray(), all = exchange.store().list("categories");
            for (int i = 0; i < all.length(); i++) {
                JSONObject category = all.getJSONObject(i);
                choices.put(new JSONObject().put("key", category.getString("id")).put("value", category.getString("name")));
            }
            return Answer.ok(new JSONObject().put("choices", choices));
        });

        // one expense: its details, the actions its owner may take, editing and deleting it
        server.get("transaction/v1/transaction/id/", exchange -> {
            JSONObject expense = exchange.store().find("expenses", "txn_id", exchange.param("id"));
            if (expense == null) return Answer.error(400, "Expense not found");
            // the expense form reads the extra fields' values beside the transaction
            return Answer.ok(new JSONObject().put("transaction", expense).put("extra_field", expense.opt("extra_field")));
        });
        server.get("transaction/v2/get-txn-action/", exchange -> {
            JSONObject expense = exchange.store().find("expenses", "txn_id", exchange.param("txn_id"));
            if (expense == null) return Answer.error(400, "Expense not found");
            boolean open = "Unsubmitted".equals(expense.optString("status"));
            return Answer.ok(new JSONObject().put("editable", open).put("delete", open)
                    .put("splitable", open && expense.optBoolean("splitable")).put("copy", true));
        });
        server.post("transaction/v1/transaction/id/", exchange -> {
            JSONObject expense = exchange.store().find("expenses", "txn_id", exchange.param("txn_id"));
            if (expense == null) return Answer.error(400, "Expense not found");
            if (!"Unsubmitted".equals(expense.optString("status"))) return Answer.error(400, "A submitted expense can't be edited");
            String error = fill(exchange, expense);
            if (error != null) return Answer.error(400, error);
            bills(server, exchange, expense.getString("txn_id"), expense.optJSONArray("bill_urls") != null
                    ? expense.getJSONArray("bill_urls") : new JSONArray());
            return Answer.ok("Expense updated", new JSONObject().put("transaction", expense));
        });
        server.get("intelligence-system/v1/smart-audit-txn-info/", exchange -> {
            // the bills' audit: each bill, with the other expenses that carry a bill of the same name (the same picture: bills() names each by its content)
            JSONArray tokens = new JSONArray(exchange.param("attachment_tokens") == null ? "[]" : exchange.param("attachment_tokens"));
            JSONArray info = new JSONArray(), all = exchange.store().list("expenses");
            boolean duplicate = false;
            for (int i = 0; i < tokens.length(); i++) {
                JSONArray same = new JSONArray();
                for (int j = 0; j < all.length(); j++) {
                    JSONObject other = all.getJSONObject(j);
                    if (other.optString("txn_id").equals(exchange.param("txn_id"))) continue;
                    JSONArray urls = other.optJSONArray("bill_urls");
                    for (int k = 0; urls != null && k < urls.length(); k++) {
                        if (!urls.getString(k).endsWith("/" + tokens.getString(i))) continue;
                        JSONObject owner = exchange.store().find("users", "user_id", other.optString("user_id"));
                        same.put(new JSONObject().put("transaction_id", other.getString("txn_id")).put("attachment_url", urls.getString(k))
                                .put("email_id", owner == null ? "" : owner.optString("email_id")).put("duplicacy_percentage", "100"));
                    }
                }
                duplicate |= same.length() > 0;
                info.put(new JSONObject().put("attachment_token", tokens.getString(i)).put("duplicates_details", same));
            }
            return Answer.ok(new JSONObject().put("is_duplicate", duplicate).put("show_duplicates", 1).put("attachments_info", info));
        });
        server.get("bills/{txn}/{name}", exchange -> {
            JSONObject file = exchange.store().find("bill_files", "path", exchange.path("txn") + "/" + exchange.path("name"));
            if (file == null) return Answer.error(404, "Bill not found");
            String type = java.net.URLConnection.guessContentTypeFromName(exchange.path("name"));
            return Answer.file(java.util.Base64.getDecoder().decode(file.getString("data")), type == null ? "application/octet-stream" : type);
        });
        server.post("transaction/v1/transaction-delete/{id}/", exchange -> {
            JSONArray expenses = exchange.store().list("expenses");
            for (int i = 0; i < expenses.length(); i++) {
                JSONObject expense = expenses.getJSONObject(i);
                if (!exchange.path("id").equals(expense.optString("txn_id"))) continue;
                if (!"Unsubmitted".equals(expense.optString("status"))) return Answer.error(400, "A submitted expense can't be deleted");
                expenses.remove(i);
                return Answer.ok("Expense deleted", new JSONObject().put("txn_id", exchange.path("id")));
            }
            return Answer.error(400, "Expense not found");
        });

        server.get("transaction/v1/get-live-currency-exchange-rate/", exchange -> {
            JSONObject from = exchange.store().find("exchange_rates", "alpha_code", exchange.param("from_currency"));
            JSONObject to = exchange.store().find("exchange_rates", "alpha_code", exchange.param("to_currency"));
            if (from == null || to == null) return Answer.error(400, "No exchange rate for this currency");
            double rate = Double.parseDouble(from.getString("rate")) / Double.parseDouble(to.getString("rate"));
            double amount = Double.parseDouble(exchange.param("from_amount")) * rate;
            return Answer.ok(new JSONObject().put("to_amount", String.format(Locale.US, "%.2f", amount))
                    .put("rate", String.format(Locale.US, "%.4f", rate)));
        });

        // expenses
        server.post("transaction/v1/transaction/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject expense = new JSONObject().put("txn_id", exchange.store().nextId("txn"))
                    .put("user_id", user.getString("user_id")).put("user", user.getString("user_id"))
                    .put("status", "Unsubmitted").put("created_on", now());
            String error = fill(exchange, expense);
            if (error == null) error = ReportsRoutes.joinReport(exchange, expense);
            if (error != null) return Answer.error(400, error);
            expense.put("bill_urls", bills(server, exchange, expense.getString("txn_id"), new JSONArray()));
            // a card charge (an expense of the company card's type) is offered to take in the same expense filed by hand
            expense.put("mergeable", "N-CARD".equals(exchange.store().find("expense_types", "id", exchange.param("txn_type")).optString("type_identifier")));
            exchange.store().list("expenses").put(expense);
            // shared with colleagues: each one's share waits for them as a pending expense under this one
            JSONArray shares = new JSONArray(exchange.param("Shared_expense") == null ? "[]" : exchange.param("Shared_expense"));
            for (int i = 0; i < shares.length(); i++) {
                JSONObject share = shares.getJSONObject(i);
                if (share.getString("user").equals(user.getString("melrodex_id"))) continue;
                exchange.store().list("expenses").put(new JSONObject(expense.toString()).put("txn_id", exchange.store().nextId("txn"))
                        .put("parent_id", expense.getString("txn_id")).put("user_id", share.getString("user")).put("user", share.getString("user"))
                        .put("status", "P").put("currency_amount", share.getString("currency_amount")).put("approved_amount", share.getString("currency_amount"))
                        .put("amount", share.getString("currency_amount")).put("bill_urls", new JSONArray()));
            }
            return Answer.ok("Expense added", expense);
        });
        // drafts: bills the smart scan has read ("drafts"), the expense it made of each, filed by its owner
        server.get("drafts/v1/draft-txn-detail/{id}", exchange -> {
            JSONObject draft = exchange.store().find("drafts", "draft_id", exchange.path("id"));
            if (draft == null || draft.has("txn_id")) return Answer.error(400, "Draft not found");
            return Answer.ok(new JSONObject().put("draft_id", draft.getString("draft_id")).put("transaction", draft.getJSONObject("transaction"))
                    .put("extra_field", new JSONObject().put("extra_fields", new JSONObject()).toString()));
        });
        server.post("drafts/v1/draft-txn-detail/{id}", exchange -> {
            JSONObject user = exchange.user(), draft = exchange.store().find("drafts", "draft_id", exchange.path("id"));
            if (user == null) return Answer.error(401, "Please login again.");
            if (draft == null || draft.has("txn_id")) return Answer.error(400, "Draft not found");
            JSONObject expense = new JSONObject().put("txn_id", exchange.store().nextId("txn"))
                    .put("user_id", user.getString("user_id")).put("user", user.getString("user_id"))
                    .put("status", "Unsubmitted").put("created_on", now());
            String error = fill(exchange, expense, exchange.param("txn_type") != null ? exchange.param("txn_type")
                    : new JSONObject(draft.getJSONObject("transaction").getString("txn_type")).getString("id"));
            if (error != null) return Answer.error(400, error);
            expense.put("bill_urls", bills(server, exchange, expense.getString("txn_id"), new JSONArray(draft.getJSONArray("attachment").toString())));
            exchange.store().list("expenses").put(expense);
            draft.put("txn_id", expense.getString("txn_id"));
            return Answer.ok("Expense added", expense);
        });
        // a draft that may be an expense filed already: the owner's open expenses of its amount, and one of them with the draft
        server.get("drafts/v1/draft-txn-list/{id}", exchange -> {
            JSONObject draft = exchange.store().find("drafts", "draft_id", exchange.path("id"));
            if (draft == null || draft.has("txn_id")) return Answer.error(400, "Draft not found");
            return Answer.ok(new JSONObject().put("similar_txns", similar(exchange, draft.optString("user_id"), draft.optString("amount", "0"))));
        });
        server.get("drafts/v1/draft-txn-detail/{id}/txn_id/{txn}", exchange -> {
            JSONObject draft = exchange.store().find("drafts", "draft_id", exchange.path("id"));
            JSONObject expense = exchange.store().find("expenses", "txn_id", exchange.path("txn"));
            if (draft == null || expense == null) return Answer.error(400, "Draft not found");
            return Answer.ok(new JSONObject().put("draft_id", draft.getString("draft_id")).put("transaction", expense)
                    .put("extra_field", expense.optString("extra_field", new JSONObject().put("extra_fields", new JSONObject()).toString())));
        });
        // smart scan: the OCR settings (the expense types the expense form lists, no admin type), and bills read from the QR code printed on them
        server.get("ocr/v1/ocr-config-detail-list/{source}", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONArray types = exchange.store().list("expense_types"), txnTypes = new JSONArray();
            for (int i = 0; i < types.length(); i++)
                if (!types.getJSONObject(i).optBoolean("is_admin_type")) txnTypes.put(new JSONObject().put("id", types.getJSONObject(i).getString("id")).put("name", types.getJSONObject(i).getString("name")));
            boolean ocr = exchange.store().find("ocr_users", "user_id", exchange.user().getString("user_id")) != null;
            return Answer.ok(new JSONObject().put("source", exchange.path("source")).put("txn_types", txnTypes).put("pref_txn_type", new JSONArray()).put("ocr_enabled", ocr)
                    .put("modes_of_req", new JSONArray().put(new JSONObject().put("id", "1").put("name", "create")).put(new JSONObject().put("id", "2").put("name", "update"))));
        });
        server.post("ocr/v1/make-ocr-lite-req/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject bill = readBill(exchange, "et1");
            if (bill == null) return Answer.error(400, "Unable to read the bill");
            JSONArray similar = similar(exchange, exchange.user().getString("user_id"), bill.getString("amount"));
            return Answer.ok("Bill read", new JSONObject().put("txns_count", similar.length()).put("similar_txns", similar).put("transaction", bill));
        });
        server.post("ocr/v1/make-ocr-req/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject bill = readBill(exchange, exchange.param("txn_type_id"));
            if (bill == null) return Answer.error(400, "Unable to read the bill");
            JSONObject type = new JSONObject(bill.getString("txn_type"));
            String id = exchange.store().nextId("draft");
            exchange.store().list("drafts").put(new JSONObject().put("draft_id", id).put("user_id", user.getString("user_id"))
                    .put("txns_count", similar(exchange, user.getString("user_id"), bill.getString("amount")).length())
                    .put("current_status", new JSONObject().put("id", "1").put("name", "Processed").toString())
                    .put("attachment", bills(server, exchange, id, new JSONArray())).put("txn_mode", "2".equals(exchange.param("txn_mode")) ? "update" : "create").put("source", exchange.param("source"))
                    .put("txn_date", bill.getString("txn_date")).put("created_on", now()).put("payee_merchant", bill.getString("payee_merchant"))
                    .put("amount", bill.getString("amount")).put("currency", "356").put("txn_type", type.getString("name")).put("transaction", bill));
            return Answer.ok("Bill sent for scanning", new JSONObject());
        });
        server.get("transaction/v1/get-users-info/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray all = exchange.store().list("users"), choices = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject other = all.getJSONObject(i);
                if (other.optString("user_id").equals(user.optString("user_id")) || !user.optString("org_id").equals(other.optString("org_id")) || !other.has("first_name")) continue;
                choices.put(new JSONObject().put("key", other.getString("melrodex_id"))
                        .put("value", other.getString("first_name") + " " + other.optString("last_name")).put("email_id", other.optString("email_id")));
            }
            return Answer.ok(new JSONObject().put("choices", choices));
        });

        // a split: each part becomes an expense of its amount and category, the first part stays on the expense itself
        server.post("transaction/v1/splittransaction/", exchange -> split(exchange, exchange.param("txn_id")));
        server.post("transaction/v1/adminsplittxn/{id}/", exchange -> split(exchange, exchange.path("id")));

        // merging: an expense marked mergeable (a card charge) takes in the owner's open expenses of the same amount and currency
        server.get("transaction/v1/merge_transaction/", exchange -> {
            JSONObject target = exchange.store().find("expenses", "txn_id", exchange.param("txn_id"));
            if (target == null) return Answer.error(400, "Expense not found");
            JSONArray all = exchange.store().list("expenses");
            JSONObject found = new JSONObject();
            for (int i = 0; i < all.length(); i++) {
                JSONObject other = all.getJSONObject(i);
                boolean merged = target.getString("txn_id").equals(other.optString("merged_into"));
                boolean candidate = other.has("txn_id") && !other.has("merged_into") && !other.optBoolean("mergeable") && other != target
                        && "Unsubmitted".equals(other.optString("status")) && other.optString("user_id").equals(target.optString("user_id"))
                        && other.optString("currency").equals(target.optString("currency"))
                        && Double.parseDouble(other.optString("currency_amount", "0")) == Double.parseDouble(target.optString("currency_amount", "0"));
                if (target.optBoolean("is_merged") ? merged : candidate) found.put(other.getString("txn_id"), other.toString());
            }
            return Answer.ok(found);
        });
        server.post("transaction/v1/merge_transaction/", exchange -> {
            JSONArray ids = new JSONArray(exchange.param("txn_ids"));
            JSONObject target = exchange.store().find("expenses", "txn_id", ids.getString(0));
            if (target == null) return Answer.error(400, "Expense not found");
            boolean merge = "Merge".equals(exchange.param("action"));
            JSONArray all = exchange.store().list("expenses");
            for (int i = 0; i < all.length(); i++) {
                JSONObject other = all.getJSONObject(i);
                if (merge && other != target && ids.toString().contains("\"" + other.optString("txn_id") + "\"")) other.put("merged_into", target.getString("txn_id"));
                if (!merge && target.getString("txn_id").equals(other.optString("merged_into"))) other.remove("merged_into");
            }
            target.put("is_merged", merge).put("mergeable", !merge);
            return Answer.ok(merge ? "Expenses merged" : "Expenses unmerged", new JSONObject());
        });
    }

    /**
     * Splits the expense into the posted parts ("split": [{currency_amount, category}]); answers all of them. A part's
     * files (the paths its attachment_key names in its extra_information_dict) come as parts named "split_<its index>_<path>".
     */
    static Answer split(Exchange exchange, String txnId) throws Exception {
        JSONObject expense = exchange.store().find("expenses", "txn_id", txnId);
        if (expense == null) return Answer.error(400, "Expense not found");
        JSONArray parts = new JSONArray(exchange.param("split")), answer = new JSONArray();
        double total = Double.parseDouble(expense.getString("currency_amount")), paid = Double.parseDouble(expense.getString("amount")), sum = 0;
        String original = expense.toString();
        for (int i = 0; i < parts.length(); i++) sum += Double.parseDouble(parts.getJSONObject(i).getString("currency_amount"));
        if (parts.length() < 2 || Math.abs(sum - total) > 0.005) return Answer.error(400, "The parts must add up to the expense's amount");
        for (int i = 0; i < parts.length(); i++) {
            JSONArray keys = new JSONArray(parts.getJSONObject(i).optString("attachment_key", "[]"));
            JSONObject extra = new JSONObject(parts.getJSONObject(i).optString("extra_information_dict", "{}"));
            for (int k = 0; k < keys.length(); k++) {
                JSONArray paths = extra.optJSONArray(keys.getString(k));
                for (int p = 0; paths != null && p < paths.length(); p++)
                    if (exchange.file("split_" + i + "_" + paths.getString(p)) == null) return Answer.error(400, "Attachment missing: " + paths.getString(p));
            }
        }
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = i == 0 ? expense : new JSONObject(original).put("txn_id", exchange.store().nextId("txn"))
                    .put("parent_txn_id", txnId).put("bill_urls", new JSONArray());
            String amount = parts.getJSONObject(i).getString("currency_amount"), category = parts.getJSONObject(i).optString("category");
            JSONObject found = category.isEmpty() ? null : category(exchange, category);
            if (found != null) part.put("category", new JSONObject().put("id", category).put("name", found.getString("name")).toString());
            part.put("currency_amount", amount).put("amount", String.format(Locale.US, "%.2f", Double.parseDouble(amount) * paid / total))
                    .put("updated_on", now());
            if (i > 0) exchange.store().list("expenses").put(part);
            answer.put(part);
        }
        return Answer.ok("Expense split", new JSONObject().put("transaction", answer));
    }

    static final String LISTS = ",transaction,expense,mobile_employee_expenses_pending,mobile_employee_expenses_history,"
            + "mobile_employee_drafts,";

    /** A page of one of the expenses' lists, filtered by the query's "search" text and "category" ids; null for other parts' lists. */
    Answer search(Exchange exchange) throws Exception {
        String type = exchange.param("content_type");
        if (!LISTS.contains("," + type + ",")) return null;
        JSONObject user = exchange.user();
        if (user == null) return Answer.error(401, "Please login again.");
        String owner = exchange.param("user_id") != null ? exchange.param("user_id") : user.getString("user_id");
        JSONObject query = new JSONObject(exchange.param("query") == null || exchange.param("query").isEmpty() ? "{}" : exchange.param("query"));
        JSONArray all = exchange.store().list(type.equals("mobile_employee_drafts") ? "drafts" : "expenses"), found = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject expense = all.getJSONObject(i);
            boolean open = "Unsubmitted".equals(expense.optString("status"));
            boolean listed = type.equals("expense") ? true
                    : type.equals("mobile_employee_expenses_history") ? owner.equals(expense.optString("user_id")) && !open
                    : type.equals("mobile_employee_expenses_pending") || type.equals("transaction") ? owner.equals(expense.optString("user_id")) && open
                    : type.equals("mobile_employee_drafts") ? owner.equals(expense.optString("user_id")) && !expense.has("txn_id")
                    : false;
            if (listed && !expense.has("merged_into") && matches(exchange, expense, query)) found.put(expense);
        }
        int offset = exchange.param("offset") == null ? 0 : Integer.parseInt(exchange.param("offset"));
        int limit = exchange.param("limit") == null ? found.length() : Integer.parseInt(exchange.param("limit"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.length() && i < offset + Math.max(limit, 10); i++) page.put(found.get(i));
        return Answer.ok(new JSONObject().put("count", found.length()).put("result", page));
    }

    /** Whether an expense passes a list's filter: "search" in its merchant or description, its category or that one's parent among the "category" ids. */
    static boolean matches(Exchange exchange, JSONObject expense, JSONObject query) throws Exception {
        String text = query.optString("search", "").toLowerCase(Locale.ROOT);
        if (!text.isEmpty() && !(expense.optString("payee_merchant") + " " + expense.optString("description"))
                .toLowerCase(Locale.ROOT).contains(text)) return false;
        JSONArray categories = query.optJSONArray("category");
        if (categories == null && query.has("category")) categories = new JSONArray().put(query.getString("category"));
        if (categories != null && categories.length() > 0) {
            String id = expense.has("category") ? new JSONObject(expense.getString("category")).optString("id") : "";
            JSONObject category = id.isEmpty() ? null : category(exchange, id);
            String parent = category == null ? "" : category.optString("parent");
            boolean any = false;
            for (int i = 0; i < categories.length(); i++) any |= id.equals(categories.getString(i)) || parent.equals(categories.getString(i));
            if (!any) return false;
        }
        return true;
    }

    /** The value (lower case) of an entity's field of that id, or of its alias field; "" when it has none. */
    static String value(JSONObject entity, String fieldId, boolean alias) throws Exception {
        JSONObject values = entity.getJSONObject("extra_fields");
        for (String name : values.keySet()) {
            JSONObject value = values.getJSONObject(name);
            if (alias ? "alias".equals(value.optString("field_type")) : value.optString("field_id").equals(fieldId))
                return value.optString("field_value").toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /** The page of the list that the request's "page" (from 0) and "per_page" ask for. */
    static JSONArray page(Exchange exchange, JSONArray all) throws Exception {
        int size = exchange.param("per_page") == null ? all.length() : Integer.parseInt(exchange.param("per_page"));
        int from = exchange.param("page") == null ? 0 : Integer.parseInt(exchange.param("page")) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < all.length() && i < from + size; i++) page.put(all.get(i));
        return page;
    }

    /** Copies the posted expense fields onto the stored expense; gives the error to answer, if any. */
    static String fill(Exchange exchange, JSONObject expense) throws Exception {
        return fill(exchange, expense, exchange.param("txn_type"));
    }

    /** As above, with the expense type given (a draft's own where the form sends none). */
    static String fill(Exchange exchange, JSONObject expense, String typeId) throws Exception {
        String amount = exchange.param("currency_amount");
        if (amount == null || amount.isEmpty()) return "Amount is required";
        if (Double.parseDouble(amount) <= 0) return "Amount should be greater than zero";
        JSONObject type = exchange.store().find("expense_types", "id", typeId);
        if (type == null) return "Expense type not found";
        JSONObject wallet = exchange.store().find("wallets", "wallet_id", exchange.param("wallet"));
        if (wallet == null) return "Wallet not found";
        expense.put("currency_amount", amount)
                .put("amount", exchange.param("amount") != null ? exchange.param("amount") : amount)
                .put("currency", exchange.param("currency"))
                .put("payee_merchant", orEmpty(exchange.param("payee_merchant")))
                .put("description", orEmpty(exchange.param("description")))
                .put("txn_date", exchange.param("txn_date"))
                .put("metadata", exchange.param("metadata"))
                .put("date", exchange.param("txn_date") != null ? exchange.param("txn_date").split(" ")[0] : "")
                .put("txn_type", new JSONObject().put("id", type.getString("id")).put("name", type.getString("name")).put("disputable", type.optBoolean("disputable")).toString())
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
        String extra = exchange.param("extra_information_dict") != null ? exchange.param("extra_information_dict") : exchange.param("extra_fields");
        if (extra != null) {
            // kept as the form reads it back: {"extra_fields": {txn_id: {field_id: {field_id, field_value}}}}
            JSONObject values = new JSONObject(extra), fields = new JSONObject();
            for (String id : values.keySet()) fields.put(id, new JSONObject().put("field_id", id).put("field_value", values.get(id)));
            expense.put("extra_field", new JSONObject().put("extra_fields", new JSONObject().put(expense.getString("txn_id"), fields)).toString());
        }
        return null;
    }

    /**
     * Keeps each bill posted in a "files" part ("bill_files", served at its address) and adds its address on this
     * server to an expense's bill list; a bill is named by its content, so the same picture has the same name.
     */
    static JSONArray bills(StandInServer server, Exchange exchange, String txnId, JSONArray urls) throws Exception {
        for (Exchange.FilePart file : exchange.files("files")) {
            if (file.bytes.length == 0) continue;
            int dot = file.fileName.lastIndexOf('.');
            String name = String.format("%040x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest(file.bytes)))
                    + (dot < 0 ? "" : file.fileName.substring(dot));
            exchange.store().list("bill_files").put(new JSONObject().put("path", txnId + "/" + name)
                    .put("data", java.util.Base64.getEncoder().encodeToString(file.bytes)));
            urls.put(server.baseUrl() + "bills/" + txnId + "/" + name);
        }
        return urls;
    }

    /** The user's open expenses of that amount (a scanned bill or draft may be one of them), as the similar expenses list reads them. */
    static JSONArray similar(Exchange exchange, String userId, String amount) throws Exception {
        JSONArray all = exchange.store().list("expenses"), similar = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject expense = all.getJSONObject(i);
            if (expense.has("txn_id") && "Unsubmitted".equals(expense.optString("status")) && userId.equals(expense.optString("user_id"))
                    && Double.parseDouble(expense.optString("currency_amount", "0")) == Double.parseDouble(amount))
                similar.put(new JSONObject(expense.toString()).put("wallet", expense.optString("wallet_name"))
                        .put("txn_type", new JSONObject(expense.optString("txn_type", "{}")).optString("name")));
        }
        return similar;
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

    /**
     * The expense a bill's picture tells: its QR code (read with ZXing) holds the bill's JSON
     * {"merchant", "amount", "date" yyyy-MM-dd HH:mm:ss}; null when the picture has none.
     */
    static JSONObject readBill(Exchange exchange, String typeId) throws Exception {
        Exchange.FilePart file = exchange.file("files");
        java.awt.image.BufferedImage image = file == null ? null : javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(file.bytes));
        if (image == null) return null;
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        JSONObject bill;
        try {
            bill = new JSONObject(new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                    new com.google.zxing.RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
        } catch (com.google.zxing.NotFoundException | org.json.JSONException e) {
            return null;
        }
        JSONObject type = exchange.store().find("expense_types", "id", typeId == null ? "et1" : typeId);
        if (type == null) type = exchange.store().list("expense_types").getJSONObject(0);
        JSONObject wallet = exchange.store().find("wallets", "wallet_id", type.optString("default_wallet"));
        return new JSONObject().put("payee_merchant", bill.getString("merchant")).put("amount", bill.getString("amount"))
                .put("currency_amount", bill.getString("amount")).put("currency", "356").put("txn_date", bill.getString("date"))
                .put("txn_type", new JSONObject().put("id", type.getString("id")).put("name", type.getString("name")).toString())
                .put("wallet", wallet == null ? null : new JSONObject().put("id", wallet.getString("wallet_id")).put("name", wallet.getString("wallet_name")).toString());
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
