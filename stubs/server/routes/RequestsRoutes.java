package server.routes;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Answer;
import server.Exchange;
import server.StandInServer;

/**
 * Request routes on the stand-in server: the paths that app/request classes call and
 * that no other part's job answers. Each needs a session (401 "Please login again." without one),
 * checks what the request class sends and keeps what is posted in the store.
 */
public class RequestsRoutes implements StandInServer.Routes {

    /** resource_name of ExtraFieldsSaver: the store's list and id key of that kind of record. */
    private static final Map<String, String[]> EXTRA_FIELD_HOLDERS = Map.of("trf", new String[]{"trfs", "trf_id"},
            "report", new String[]{"reports", "report_id"}, "Money Request", new String[]{"money_requests", "req_id"},
            "Card", new String[]{"card_load_requests", "resource_id"});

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
                for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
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
        // CardDefaultWalletRequest: the user's card pays from this wallet from now on.
        server.post("wallet/v1/carddefaultwallet/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject card = exchange.store().find("cards", "card_id", exchange.param("card_id"));
            JSONObject wallet = exchange.store().find("wallets", "wallet_id", exchange.param("wallet_id"));
            if (card == null || !card.optString("user_id").equals(user.optString("user_id")))
                return Answer.error(400, "Card not found");
            if (wallet == null) return Answer.error(400, "Select a wallet");
            card.put("wallet_id", wallet.getString("wallet_id"));
            return Answer.ok("Default wallet updated", card);
        });
        // DeleteExpenseRequest: removes a travel expense by id.
        server.post("trf/v1/deleteexpensetxn/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONArray expenses = exchange.store().list("travel_expenses");
            for (int i = 0; i < expenses.length(); i++) {
                if (expenses.getJSONObject(i).optString("id").equals(exchange.param("id"))) {
                    expenses.remove(i);
                    return Answer.ok("Expense deleted", new JSONObject().put("id", exchange.param("id")));
                }
            }
            return Answer.error(400, "Expense not found");
        });
        // AdhocRequestListener: adds an approver to a workflow state (twfs_id).
        server.post("workflow/v1/requestadhoc/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            if (exchange.param("twfs_id") == null) return Answer.error(400, "Workflow state is required");
            if (exchange.store().find("users", "user_id", exchange.param("approver_id")) == null)
                return Answer.error(400, "Approver not found");
            JSONObject adhoc = new JSONObject().put("twfs_id", exchange.param("twfs_id"))
                    .put("approver_id", exchange.param("approver_id"));
            exchange.store().list("adhoc_approvers").put(adhoc);
            return Answer.ok("Approver added", adhoc);
        });
        // WorkflowDraftCallback: keeps the action map of a workflow draft.
        server.post("workflow/v1/draft/{id}/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            String actions = exchange.param("action_map");
            if (actions == null || !actions.trim().startsWith("{")) return Answer.error(400, "Actions are required");
            JSONObject draft = exchange.store().find("workflow_drafts", "draft_id", exchange.path("id"));
            if (draft == null) {
                draft = new JSONObject().put("draft_id", exchange.path("id"));
                exchange.store().list("workflow_drafts").put(draft);
            }
            draft.put("action_map", new JSONObject(actions));
            return Answer.ok("Draft saved", draft);
        });
        // DaConfigRepository: the organisation's daily allowance settings {"da_allowed", "meals"}.
        server.get("daily-allowance/v1/da-config/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject org = exchange.store().seed().getJSONObject("organisation");
            return Answer.ok(new JSONObject().put("da_allowed", org.optBoolean("da_allowed", true))
                    .put("meals", org.optJSONObject("da_meals") == null ? new JSONObject() : org.getJSONObject("da_meals")));
        });
        // TrfStatusConfigRequest, OrgProductsRequest: the organisation's lists.
        server.get("trf/v1/trfstatusconfig/", exchange -> exchange.user() == null ? Answer.error(401, "Please login again.")
                : Answer.ok(new JSONObject().put("status_config", exchange.store().list("trf_status_config"))));
        server.get("entity/v1/org-products/", exchange -> exchange.user() == null ? Answer.error(401, "Please login again.")
                : Answer.ok(exchange.store().list("org_products")));
        // PassengerDetailsUpload and PassengerDetailsListener: the travellers of a travel request.
        server.post("travel-booking/v1/passenger_details/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            String trf = exchange.param("trf_id");
            String travellers = exchange.param("traveller_details");
            if (trf == null || travellers == null || !travellers.trim().startsWith("["))
                return Answer.error(400, "Traveller details are required");
            JSONObject entry = exchange.store().find("passenger_details", "trf_id", trf);
            if (entry == null) {
                entry = new JSONObject().put("trf_id", trf);
                exchange.store().list("passenger_details").put(entry);
            }
            entry.put("mode", exchange.param("mode")).put("travellers", new JSONArray(travellers));
            return Answer.ok("Passenger details saved", entry);
        });
        server.get("travel-booking/v1/passenger_details/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject entry = exchange.store().find("passenger_details", "trf_id", exchange.param("trf_id"));
            return Answer.ok(entry == null ? new JSONObject().put("trf_id", exchange.param("trf_id")).put("travellers", new JSONArray()) : entry);
        });
        // EnterpriseAccountsCallback: the signed-in person's accounts in other organisations (the
        // users with the same email), and EnterpriseLoginTask: a session in one of them.
        server.get("access/v2/enterprise_accounts/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray accounts = new JSONArray();
            for (JSONObject other : sameEmail(exchange, user))
                accounts.put(new JSONObject().put("org_id", other.optString("org_id")).put("melrodex_id", other.optString("melrodex_id"))
                        .put("org_name", other.optString("org_name")).put("has_role", other.optBoolean("has_role")));
            return Answer.ok(new JSONObject().put("accounts", accounts));
        });
        server.post("access/v2/enterprise_login/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            for (JSONObject other : sameEmail(exchange, user)) {
                if (other.optString("melrodex_id").equals(exchange.param("user_id")) && other.optString("org_id").equals(exchange.param("org_id"))) {
                    String[] session = exchange.store().signIn(other);
                    return Answer.ok("Login successful", new JSONObject().put("org_id", other.optString("org_id")).put("has_role", other.optBoolean("has_role")))
                            .header("MELRODEX-CID", session[0]).header("MELRODEX-TOKEN", session[1]);
                }
            }
            return Answer.error(400, "Account not found");
        });
        // ForeignTravelConfigRequest and TravelConfigRequest: the trips abroad a card is set up
        // for. POST adds itineraries ({numeric_code, from_date, to_date}); PUT (JSON body) changes
        // or, with is_deleted, removes them by id; GET lists them with is_expired.
        server.get("card/v1/foreign-travel-config/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONArray all = exchange.store().list("card_travel_config");
            JSONArray found = new JSONArray();
            String today = LocalDate.now().toString();
            for (int i = 0; i < all.length(); i++) {
                JSONObject trip = all.getJSONObject(i);
                if (trip.optString("card_id").equals(exchange.param("card_id")))
                    found.put(new JSONObject(trip.toString()).put("is_expired", trip.optString("to_date").compareTo(today) < 0));
            }
            return Answer.ok(found);
        });
        StandInServer.Route saveTravelConfig = exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject card = exchange.store().find("cards", "card_id", exchange.param("card_id"));
            if (card == null || !card.optString("user_id").equals(user.optString("user_id"))) return Answer.error(400, "Card not found");
            String config = exchange.param("travel_config");
            if (config == null || !config.trim().startsWith("[")) return Answer.error(400, "Add at least one trip");
            JSONArray trips = new JSONArray(config);
            JSONArray all = exchange.store().list("card_travel_config");
            for (int i = 0; i < trips.length(); i++) {
                JSONObject trip = trips.getJSONObject(i);
                if (trip.optString("to_date").compareTo(trip.optString("from_date")) < 0)
                    return Answer.error(400, "The trip can't end before it starts");
                JSONObject saved = trip.has("id") ? exchange.store().find("card_travel_config", "id", trip.getString("id")) : null;
                if (trip.optBoolean("is_deleted")) {
                    for (int j = 0; j < all.length(); j++) if (all.getJSONObject(j) == saved) all.remove(j);
                    continue;
                }
                if (saved == null) {
                    saved = new JSONObject().put("id", exchange.store().nextId("travel")).put("card_id", card.getString("card_id"));
                    all.put(saved);
                }
                saved.put("numeric_code", trip.optString("numeric_code")).put("country_id", trip.optString("numeric_code"))
                        .put("from_date", trip.optString("from_date")).put("to_date", trip.optString("to_date"));
            }
            return Answer.ok("Travel plan saved", new JSONObject().put("card_id", card.getString("card_id")));
        };
        server.post("card/v1/foreign-travel-config/", saveTravelConfig);
        server.put("card/v1/foreign-travel-config/", saveTravelConfig);
        // DownloadListener2: a list's export, mailed to the user.
        server.get("etl/v1/download/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if (exchange.param("content_type") == null) return Answer.error(400, "Nothing to export");
            if (!exchange.param("count").matches("[1-9]\\d*")) return Answer.error(400, "The list is empty");
            JSONObject export = new JSONObject().put("id", exchange.store().nextId("export")).put("content_type", exchange.param("content_type"))
                    .put("count", exchange.param("count")).put("view_type", exchange.param("view_type")).put("email_id", user.optString("email_id"));
            exchange.store().list("exports").put(export);
            return Answer.ok("The file will be mailed to " + user.optString("email_id"), export);
        });
        // DefaultWalletRequest: the wallet that the user's expenses go to by default (is_default on
        // the user's wallets, one of them "true").
        server.post("wallet/v1/defaultwallet/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject chosen = exchange.store().find("wallets", "wallet_id", exchange.param("wallet_id"));
            if (chosen == null || !chosen.optString("user_id").equals(user.optString("user_id")))
                return Answer.error(400, "Select a wallet");
            if (!chosen.optBoolean("is_active", true)) return Answer.error(400, "This wallet is not active");
            JSONArray wallets = exchange.store().list("wallets");
            for (int i = 0; i < wallets.length(); i++) {
                JSONObject wallet = wallets.getJSONObject(i);
                if (wallet.optString("user_id").equals(user.optString("user_id")))
                    wallet.put("is_default", String.valueOf(wallet == chosen));
            }
            return Answer.ok("Default wallet updated", new JSONObject().put("wallet_id", chosen.getString("wallet_id")));
        });
        // UserListLoader: the organisation's users whose name holds the text typed (at least three
        // letters), as {"user_details": {user_id: {name, mobile_number, email_id}}}.
        server.get("access/v1/getusers/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String name = exchange.param("name") == null ? "" : exchange.param("name").trim().toLowerCase();
            if (name.length() < 3) return Answer.error(400, "Enter at least three letters of the name");
            JSONObject details = new JSONObject();
            JSONArray users = exchange.store().list("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject other = users.getJSONObject(i);
                String full = (other.optString("first_name") + " " + other.optString("last_name")).trim();
                if (other.optString("org_id").equals(user.optString("org_id")) && full.toLowerCase().contains(name))
                    details.put(other.getString("user_id"), new JSONObject().put("name", full)
                            .put("mobile_number", other.optString("mobile_number")).put("email_id", other.optString("email_id")));
            }
            return Answer.ok(new JSONObject().put("user_details", details));
        });
        // AddressSaveCallback: the date of birth and the address of the user (or, for an admin, of
        // the user_id sent), kept on the user as getuserinfo shows it: "dob" and "address"
        // {address_id, address_line1, address_line2, city, district, state, country, pin_code}.
        // POST adds the address, PUT (with address_id) changes it.
        StandInServer.Route saveAddress = exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject owner = user;
            if (exchange.param("user_id") != null && !exchange.param("user_id").equals(user.optString("user_id"))) {
                owner = exchange.store().find("users", "user_id", exchange.param("user_id"));
                if (!user.optBoolean("has_role") || owner == null || !owner.optString("org_id").equals(user.optString("org_id")))
                    return Answer.error(400, "No such user");
            }
            JSONObject address = owner.optJSONObject("address");
            if (exchange.method().equals("PUT")) {
                if (address == null || !address.optString("address_id").equals(exchange.param("address_id")))
                    return Answer.error(400, "Address not found");
            } else {
                address = new JSONObject().put("address_id", exchange.store().nextId("address"));
            }
            String dob = exchange.param("dob");
            if (dob == null || !dob.matches("\\d{4}-\\d{2}-\\d{2}")) return Answer.error(400, "Enter your date of birth");
            if (exchange.param("field1") == null || exchange.param("field1").trim().isEmpty()) return Answer.error(400, "Enter your address");
            address.put("address_line1", exchange.param("field1")).put("address_line2", exchange.param("field2"));
            for (String key : new String[]{"city", "district", "state", "country", "pin_code"})
                address.put(key, exchange.param(key));
            owner.put("dob", dob).put("address", address);
            return Answer.ok("Address saved", address);
        };
        server.post("access/v2/useraddress/", saveAddress);
        server.put("access/v2/useraddress/", saveAddress);
        // BillUploadListener: a bill (multipart part "files") added to an expense; the answer lists
        // all its bills. AttachmentDelete: one bill (its url) taken off; the answer is the expense.
        server.post("transaction/v1/attachments/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject expense = exchange.store().find("expenses", "txn_id", exchange.param("txn_id"));
            if (expense == null) return Answer.error(400, "Expense not found");
            JSONArray urls = expense.optJSONArray("bill_urls") != null ? expense.getJSONArray("bill_urls") : new JSONArray();
            int before = urls.length();
            if (ExpensesRoutes.bills(server, exchange, expense.getString("txn_id"), urls).length() == before)
                return Answer.error(400, "Attach a bill");
            expense.put("bill_urls", urls);
            return Answer.ok("Bills uploaded", new JSONObject().put("bill_urls", urls));
        });
        server.post("transaction/v1/deleteattachments/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject expense = exchange.store().find("expenses", "txn_id", exchange.param("txn_id"));
            if (expense == null) return Answer.error(400, "Expense not found");
            JSONArray urls = expense.optJSONArray("bill_urls");
            for (int i = 0; urls != null && i < urls.length(); i++) {
                if (urls.getString(i).equals(exchange.param("url"))) {
                    urls.remove(i);
                    return Answer.ok("Bill removed", new JSONObject().put("transaction", expense));
                }
            }
            return Answer.error(400, "Bill not found");
        });
        // EditTransactionRequest: an admin's change of an expense under approval (multipart):
        // category, city, description, extra fields and a bill; the answer is the expense.
        server.post("transaction/v1/adminedittxn/{id}/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if (!user.optBoolean("has_role")) return Answer.error(400, "Only an admin can edit this expense");
            JSONObject expense = exchange.store().find("expenses", "txn_id", exchange.path("id"));
            if (expense == null) return Answer.error(400, "Expense not found");
            String category = exchange.param("category");
            if (category != null && !category.isEmpty()) {
                JSONObject found = ExpensesRoutes.category(exchange, category);
                if (found == null) return Answer.error(400, "Category not found");
                expense.put("category", new JSONObject().put("id", category).put("name", found.getString("name")).toString());
            }
            if (exchange.param("city") != null) expense.put("city", new JSONObject().put("id", exchange.param("city")).toString());
            if (exchange.param("description") != null) expense.put("description", exchange.param("description"));
            extraFields(exchange, expense);
            JSONArray urls = expense.optJSONArray("bill_urls") != null ? expense.getJSONArray("bill_urls") : new JSONArray();
            expense.put("bill_urls", ExpensesRoutes.bills(server, exchange, expense.getString("txn_id"), urls));
            return Answer.ok("Expense updated", new JSONObject().put("transaction", expense));
        });
        // TransactionEditListener: the split of an expense set from the edit screens ("split": a JSON
        // array of {currency_amount, category}), kept on the expense as sent; the answer is the expense.
        server.put("transaction/v1/transaction/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject expense = exchange.store().find("expenses", "txn_id", exchange.param("txn_id"));
            if (expense == null) return Answer.error(400, "Expense not found");
            String split = exchange.param("split");
            if (split == null || !split.trim().startsWith("[")) return Answer.error(400, "Enter the split");
            expense.put("split", new JSONArray(split));
            return Answer.ok("Expense updated", new JSONObject().put("transaction", expense));
        });
        // DelegationRequest (any code but create): changes the dates, reason and role of one of the
        // user's delegations (delegation_id).
        server.put("access/v1/delegate/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject delegation = exchange.store().find("delegations", "id", exchange.param("delegation_id"));
            if (delegation == null || !delegation.optString("delegator").equals(user.optString("user_id")))
                return Answer.error(400, "No such delegation");
            if (exchange.param("to_date").compareTo(exchange.param("from_date")) < 0) return Answer.error(400, "The end date is before the start date");
            delegation.put("from", exchange.param("from_date")).put("to", exchange.param("to_date"))
                    .put("reason", exchange.param("reason")).put("role_type", exchange.param("role_type"));
            return Answer.ok("Delegation updated", null);
        });
        // TransactionActionCallback: a colleague's share of an expense (status "P", waiting for
        // this user) accepted ("A", with its extra fields) or declined ("DE", taken off).
        server.post("transaction/v1/actiontaken/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject share = exchange.store().find("expenses", "txn_id", exchange.param("txn_id"));
            if (share == null || !"P".equals(share.optString("status")) || !share.optString("user_id").equals(user.optString("melrodex_id")))
                return Answer.error(400, "This expense is not waiting for you");
            if ("A".equals(exchange.param("action"))) {
                share.put("status", "Unsubmitted");
                extraFields(exchange, share);
                return Answer.ok("Expense accepted", new JSONObject().put("txn_id", share.getString("txn_id")));
            }
            if (!"DE".equals(exchange.param("action"))) return Answer.error(400, "Unknown action");
            JSONArray expenses = exchange.store().list("expenses");
            for (int i = 0; i < expenses.length(); i++) if (expenses.getJSONObject(i) == share) expenses.remove(i);
            return Answer.ok("Expense declined", new JSONObject().put("txn_id", share.getString("txn_id")));
        });
        // ExtraFieldsSaver: the extra fields of a travel request, report, money request or card load
        // request, kept on it as extra_field where the part that lists it reads them.
        server.post("extrafields/v1/setextrafields/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            String[] where = EXTRA_FIELD_HOLDERS.get(exchange.param("resource_name"));
            if (where == null) return Answer.error(400, "Unknown resource");
            JSONObject holder = exchange.store().find(where[0], where[1], exchange.param("resource_id"));
            if (holder == null) return Answer.error(400, "Not found");
            String values = exchange.param("extra_information_dict");
            if (values == null || !values.trim().startsWith("{")) return Answer.error(400, "Fill in the fields");
            holder.put("extra_field", where[0].equals("trfs") ? values : new JSONObject(values));
            return Answer.ok("Details saved", new JSONObject().put("resource_id", exchange.param("resource_id")));
        });
        // MoneyRequestDetailsListener: one payee's request to collect money (collect_txn_id), as
        // the requests list shows it.
        server.get("transaction/v1/get-money-request-details/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject request = exchange.store().find("upi_collect_requests", "collect_txn_id", exchange.param("collect_txn_id"));
            return request == null ? Answer.error(400, "Money request not found") : Answer.ok(request);
        });
        // UpiPaymentCheckTask: where a UPI payment stands; res_code 0 paid, 1 failed, 2 pending.
        server.get("transaction/v1/check-upi-payment/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject payment = exchange.store().find("upi_merchant_payments", "payment_id", exchange.param("payment_id"));
            JSONObject wallet = payment == null ? null : exchange.store().find("wallets", "wallet_id", payment.optString("wallet_id"));
            if (wallet == null || !wallet.optString("user_id").equals(user.optString("user_id")))
                return Answer.error(400, "Payment not found");
            String status = payment.optString("status");
            int code = "Success".equalsIgnoreCase(status) ? 0 : "Failed".equalsIgnoreCase(status) ? 1 : 2;
            String message = code == 0 ? "Payment successful" : code == 1 ? "Payment failed" : "Payment pending";
            return Answer.raw(200, new JSONObject().put("res_code", code).put("res_str", message).put("res_data", payment).toString());
        });
        // ReverseGeocoder: the nearest place the store knows (TravelRoutes.places),
        // within a kilometre.
        server.get("map/v1/reverse-geocoding-api/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            double lat = Double.parseDouble(exchange.param("lat"));
            double lng = Double.parseDouble(exchange.param("lng"));
            JSONObject nearest = null;
            double best = 1.0;
            for (JSONObject place : TravelRoutes.places(exchange.store())) {
                double km = Math.hypot(place.getDouble("lat") - lat, (place.getDouble("lng") - lng) * Math.cos(Math.toRadians(lat))) * 111.2;
                if (km <= best) {
                    best = km;
                    nearest = place;
                }
            }
            if (nearest == null) return Answer.error(400, "No address found for this location");
            return Answer.ok(new JSONObject().put("place_address", nearest.getString("place_address")));
        });
    }

    /** The extra fields posted (extra_information_dict) kept on an expense as the expense form reads them back. */
    private static void extraFields(Exchange exchange, JSONObject expense) throws Exception {
        if (exchange.param("extra_information_dict") == null) return;
        JSONObject values = new JSONObject(exchange.param("extra_information_dict")), fields = new JSONObject();
        for (String id : values.keySet()) fields.put(id, new JSONObject().put("field_id", id).put("field_value", values.get(id)));
        expense.put("extra_field", new JSONObject().put("extra_fields", new JSONObject().put(expense.getString("txn_id"), fields)).toString());
    }

    private static List<JSONObject> sameEmail(Exchange exchange, JSONObject user) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray users = exchange.store().list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject other = users.optJSONObject(i);
            if (other != null && other != user && other.optString("email_id").equalsIgnoreCase(user.optString("email_id")))
                found.add(other);
        }
        return found;
    }
}
