package server.routes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import server.Answer;
import server.Exchange;
import server.StandInServer;
import server.Store;

/**
 * Report, approval and money request routes of the stand-in backend. Reports live in
 * the store's "reports" list and hold the ids of their expenses (the "expenses" list, which ExpensesRoutes
 * keeps); money requests (advances) live in "money_requests". Submitting a report or making a
 * money request starts an approval workflow ("workflows"): one state, waiting on the approver
 * the employee chose or on the organisation's first other user with the approver role. The
 * approver approves (the amounts they enter), rejects or sends back each expense, or the request;
 * the requestor can recall while it waits. Comments on a workflow live in "workflow_comments". The
 * workflow paths are shared with the travel part: a request about another part's workflow gets a
 * null answer, which hands it on.
 */
public class ReportsRoutes implements StandInServer.Routes {

    static final String REPORTS = "reports", MONEY = "money_requests", EXPENSES = "expenses",
            WORKFLOWS = "workflows", COMMENTS = "workflow_comments", PDFS = "report_pdfs";
    static final String REPORT_STATE = "report_approval", MONEY_STATE = "money_request_approval";
    static final String SAVED = "Saved", PENDING = "Pending", APPROVED = "Approved", REJECTED = "Rejected",
            SENT_BACK = "Sent back", RECALLED = "Recalled";
    static final String APPROVE = "Approve", REJECT = "Reject", SEND_BACK = "Send Back";
    /** An advance above this amount breaks the organisation's policy (a warning the user may pass). */
    static final double ADVANCE_WARNING_LIMIT = 5000, ADVANCE_BLOCKING_LIMIT = 50000;

    @Override
    public void register(StandInServer server) {
        registerReports(server);
        registerWorkflows(server);
        registerMoneyRequests(server);
        server.get("custom-status/v1/status/", exchange -> {
            String type = exchange.param("status_type");
            if ("1".equals(type)) return Answer.ok(statuses(SAVED, PENDING, APPROVED, REJECTED, SENT_BACK));
            if ("3".equals(type)) return Answer.ok(statuses(PENDING, APPROVED, REJECTED, RECALLED));
            return null;
        });
        server.get("search/v1/search/", this::search);
    }

    // ----- reports -----

    private void registerReports(StandInServer server) {
        server.post("report/v1/report-save/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            Store store = exchange.store();
            String reportId = exchange.param("report_id");
            JSONObject report;
            if (reportId == null || reportId.isEmpty() || "null".equals(reportId)) {
                JSONObject wallet = store.find("wallets", "wallet_id", exchange.param("wallet"));
                if (wallet == null || !user.getString("user_id").equals(wallet.optString("user_id")))
                    return Answer.error(400, "Wallet is required");
                report = new JSONObject().put("report_id", store.nextId("RPT")).put("user_id", user.getString("user_id"))
                        .put("org_id", user.optString("org_id")).put("wallet_id", wallet.getString("wallet_id"))
                        .put("wallet_name", wallet.optString("wallet_name")).put("status", SAVED)
                        .put("date", now().substring(0, 10)).put("created_on", now()).put("transactions", new JSONArray())
                        .put("amount", "0.00").put("extra_field", new JSONObject());
            } else {
                report = store.find(REPORTS, "report_id", reportId);
                if (report == null || !user.getString("user_id").equals(report.getString("user_id")))
                    return Answer.error(400, "Report not found");
                if (!editable(report)) return Answer.error(400, "A submitted report can't be changed");
            }
            return save(exchange, report, user.getString("user_id"));
        });

        // the report changed within its approval workflow (ReportPrivilegedActivity): by the one it
        // waits on or by an admin of its organisation; expenses it takes join the approval
        server.post("report/v1/report-save-workflow/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            Store store = exchange.store();
            JSONObject report = store.find(REPORTS, "report_id", exchange.param("report_id"));
            JSONObject workflow = report == null ? null : store.find(WORKFLOWS, "twf_id", report.optString("twf_id"));
            if (workflow == null || !canSee(store, user, report)) return Answer.error(400, "Report not found");
            if (workflow.getBoolean("is_completed")) return Answer.error(400, "This report is not waiting for approval");
            boolean admin = user.optBoolean("has_role") && user.optString("org_id").equals(report.optString("org_id"));
            if (!admin && !user.getString("user_id").equals(currentState(workflow).getString("actor_id")))
                return Answer.error(400, "This report is not waiting on you");
            return save(exchange, report, report.getString("user_id"));
        });

        // the expense types a report's expenses may take (ReportConfigTask): the organisation's,
        // which AddExpenseActivity narrows to the reportable ones
        server.get("report/v1/report-config/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject report = exchange.store().find(REPORTS, "report_id", exchange.param("report_id"));
            if (report == null || !canSee(exchange.store(), user, report)) return Answer.error(400, "Report not found");
            return Answer.ok(new JSONObject().put("allowed_txn_type", exchange.store().list("expense_types")));
        });

        server.get("report/v1/report-details/{id}/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject report = exchange.store().find(REPORTS, "report_id", exchange.path("id"));
            if (report == null || !canSee(exchange.store(), user, report)) return Answer.error(400, "Report not found");
            return Answer.ok(reportDetail(exchange.store(), report));
        });

        // the user's expenses of the wallet that are in no report yet
        server.get("report/v1/existing-transactions/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray found = new JSONArray();
            JSONArray expenses = exchange.store().list(EXPENSES);
            for (int i = 0; i < expenses.length(); i++) {
                JSONObject expense = expenses.getJSONObject(i);
                if (user.getString("user_id").equals(expense.optString("user_id"))
                        && expense.optString("report_id", "").isEmpty()
                        && (exchange.param("wallet") == null || exchange.param("wallet").equals(walletId(expense))))
                    found.put(transaction(expense));
            }
            JSONArray page = page(found, exchange);
            return Answer.ok(new JSONObject().put("count", found.length()).put("existing_transactions", page));
        });

        server.get("report/v1/confirmation/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            return Answer.ok(new JSONObject().put("request_confirmation", true)
                    .put("tnc", "I confirm that these expenses were incurred on company business."));
        });

        server.post("report/v1/report-submit/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            Store store = exchange.store();
            JSONObject report = store.find(REPORTS, "report_id", exchange.param("report_id"));
            if (report == null || !user.getString("user_id").equals(report.getString("user_id")))
                return Answer.error(400, "Report not found");
            if (!editable(report)) return Answer.error(400, "This report is already submitted");
            if (report.getJSONArray("transactions").length() == 0)
                return Answer.error(400, "Add an expense to the report before submitting it");
            JSONObject approver = approver(store, user, exchange.param("self_selected_approver_id"));
            if (approver == null) return Answer.error(400, "The approver you chose can't approve this report");
            JSONObject workflow = startWorkflow(store, "1", report.getString("report_id"), user, approver, REPORT_STATE);
            report.put("status", PENDING).put("approver_id", approver.getString("user_id"))
                    .put("twf_id", workflow.getString("twf_id")).put("updated_on", now());
            for (JSONObject expense : reportExpenses(store, report)) {
                expense.put("approval_status", "pending").remove("approved_amount");
            }
            return Answer.ok("Report submitted to " + name(approver), new JSONObject().put("twf_id", workflow.getString("twf_id")));
        });

        server.post("report/v1/report-delete/{id}/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            Store store = exchange.store();
            JSONObject report = store.find(REPORTS, "report_id", exchange.path("id"));
            if (report == null || !user.getString("user_id").equals(report.getString("user_id")))
                return Answer.error(400, "Report not found");
            if (!editable(report)) return Answer.error(400, "A submitted report can't be deleted");
            setExpenses(store, report, new ArrayList<>());
            remove(store.list(REPORTS), report);
            return Answer.ok("Report deleted", new JSONObject());
        });

        // a PDF of the report, kept for the link the answer gives
        server.post("report/v1/report-pdf/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject report = exchange.store().find(REPORTS, "report_id", exchange.param("report_id"));
            if (report == null || !canSee(exchange.store(), user, report)) return Answer.error(400, "Report not found");
            String file = report.getString("report_id") + ".pdf";
            JSONObject pdfs = exchange.store().seed().optJSONObject(PDFS);
            if (pdfs == null) exchange.store().seed().put(PDFS, pdfs = new JSONObject());
            pdfs.put(file, pdf(exchange.store(), report));
            return Answer.ok("Report PDF", new JSONObject().put("link", "http://" + exchange.header("Host") + "/report-pdfs/" + file));
        });

        server.get("report-pdfs/{file}", exchange -> {
            JSONObject pdfs = exchange.store().seed().optJSONObject(PDFS);
            if (pdfs == null || !pdfs.has(exchange.path("file"))) return Answer.error(404, "No such file");
            return Answer.raw(200, pdfs.getString(exchange.path("file"))).header("Content-Type", "application/pdf");
        });

        server.get("report/v1/get-all-approvers/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String query = orEmpty(exchange.param("query")).toLowerCase(Locale.ROOT);
            JSONArray approvers = new JSONArray();
            JSONArray users = exchange.store().list("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject other = users.getJSONObject(i);
                if (other == user || !other.optBoolean("has_role") || !user.optString("org_id").equals(other.optString("org_id")))
                    continue;
                if (!(name(other) + " " + other.optString("email_id")).toLowerCase(Locale.ROOT).contains(query)) continue;
                approvers.put(new JSONObject().put("approver_user_id", other.getString("user_id"))
                        .put("approver_username", name(other)).put("approver_user_email_id", other.optString("email_id")));
            }
            // res_data is an object: the app's ResponseParser.parseResponseWithData keeps objects only
            return Answer.ok(new JSONObject().put("approvers", approvers));
        });
    }

    /** Puts the request's name, description, fields, trips, travel details and expenses on the report: each expense
     * the owner's, of the report's wallet and in no other report. */
    static Answer save(Exchange exchange, JSONObject report, String ownerId) throws JSONException {
        Store store = exchange.store();
        String name = exchange.param("name");
        if (name == null || name.trim().isEmpty()) return Answer.error(400, "Report name is required");
        List<JSONObject> expenses = new ArrayList<>();
        JSONArray ids = new JSONArray(orEmptyArray(exchange.param("transactions")));
        for (int i = 0; i < ids.length(); i++) {
            JSONObject expense = expense(store, ids.getString(i));
            if (expense == null || !ownerId.equals(expense.optString("user_id")))
                return Answer.error(400, "Expense not found");
            String other = expense.optString("report_id", "");
            if (!other.isEmpty() && !other.equals(report.getString("report_id")))
                return Answer.error(400, "An expense is already in another report");
            if (!report.getString("wallet_id").equals(walletId(expense)))
                return Answer.error(400, "Expenses of another wallet can't be added to this report");
            expenses.add(expense);
        }
        if (store.find(REPORTS, "report_id", report.getString("report_id")) == null) store.list(REPORTS).put(report);
        report.put("name", name.trim()).put("description", orEmpty(exchange.param("description")))
                .put("updated_on", now());
        if (exchange.param("extra_information_dict") != null)
            report.put("extra_field", new JSONObject(exchange.param("extra_information_dict")));
        if (exchange.param("trip_data") != null)
            report.put("trip_data", new JSONObject(exchange.param("trip_data")));
        if (exchange.param("trip_ids") != null) {
            report.put("trip_ids", new JSONArray(exchange.param("trip_ids")));
            TravelRoutes.holdTrips(store, report);
        }
        setExpenses(store, report, expenses);
        if (!editable(report)) { // an edit within the approval workflow, kept as its editor's
            report.put("edited_by", exchange.user().getString("user_id"));
            for (JSONObject expense : expenses) if (!expense.has("approval_status")) expense.put("approval_status", "pending");
        }
        return Answer.ok("Report saved", reportDetail(store, report));
    }

    /**
     * An expense posted with "report" (AddExpenseNetwork, e.g. a daily allowance claimed on the report) joins that
     * report of its owner while it may be changed; gives the error to answer, if any.
     */
    static String joinReport(Exchange exchange, JSONObject expense) throws JSONException {
        String reportId = exchange.param("report");
        if (reportId == null || reportId.isEmpty()) return null;
        JSONObject report = exchange.store().find(REPORTS, "report_id", reportId);
        if (report == null || !report.optString("user_id").equals(expense.optString("user_id"))) return "Report not found";
        if (!editable(report)) return "The report can't be changed now";
        if (!report.getString("wallet_id").equals(walletId(expense))) return "Expenses of another wallet can't be added to this report";
        List<JSONObject> expenses = reportExpenses(exchange.store(), report);
        expenses.add(expense);
        setExpenses(exchange.store(), report, expenses);
        return null;
    }

    static boolean editable(JSONObject report) {
        return SAVED.equals(report.optString("status")) || SENT_BACK.equals(report.optString("status"));
    }

    /** Puts exactly these expenses in the report: the others leave it, the amount is their sum. */
    static void setExpenses(Store store, JSONObject report, List<JSONObject> expenses) throws JSONException {
        String reportId = report.getString("report_id");
        for (JSONObject old : reportExpenses(store, report)) {
            if (!expenses.contains(old)) {
                old.remove("report_id");
                old.remove("approval_status");
                old.put("status", "Unsubmitted");
            }
        }
        JSONArray ids = new JSONArray();
        double amount = 0;
        for (JSONObject expense : expenses) {
            expense.put("report_id", reportId).put("status", "Reported");
            ids.put(txnId(expense));
            amount += expense.optDouble("amount", 0);
        }
        report.put("transactions", ids).put("amount", money(amount));
    }

    static List<JSONObject> reportExpenses(Store store, JSONObject report) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray ids = report.optJSONArray("transactions");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject expense = expense(store, ids.getString(i));
            if (expense != null) found.add(expense);
        }
        return found;
    }

    static JSONObject expense(Store store, String id) {
        JSONObject expense = store.find(EXPENSES, "txn_id", id);
        return expense != null ? expense : store.find(EXPENSES, "id", id);
    }

    static String txnId(JSONObject expense) {
        return expense.has("txn_id") ? expense.optString("txn_id") : expense.optString("id");
    }

    static String walletId(JSONObject expense) {
        if (expense.has("wallet_id")) return expense.optString("wallet_id");
        try {
            return new JSONObject(expense.optString("wallet")).optString("id");
        } catch (JSONException e) {
            return "";
        }
    }

    /** An expense in the shape the app's transaction parser reads. */
    static JSONObject transaction(JSONObject expense) throws JSONException {
        JSONObject txn = new JSONObject(expense.toString());
        txn.put("txn_id", txnId(expense));
        if (!txn.has("payee_merchant")) txn.put("payee_merchant", expense.optString("merchant", expense.optString("description")));
        if (!txn.has("txn_date")) txn.put("txn_date", expense.optString("date", now().substring(0, 10)) + (expense.optString("date").length() == 10 ? " 00:00:00" : ""));
        if (!txn.has("currency_amount")) txn.put("currency_amount", expense.optString("amount"));
        if (!txn.has("currency")) txn.put("currency", "356");
        if (!(expense.opt("wallet") instanceof String))
            txn.put("wallet", new JSONObject().put("id", walletId(expense)).put("name", expense.optString("wallet_name")).toString());
        txn.put("user", expense.optString("user_id"));
        txn.put("report", expense.optString("report_id", null));
        txn.put("is_report_txn", true);
        txn.put("editable", !expense.has("approval_status"));
        String status = expense.optString("approval_status", "");
        if (!status.isEmpty()) txn.put("approval_status", approvalStatus(status).toString());
        else txn.remove("approval_status");
        if (!txn.has("approved_amount")) txn.put("approved_amount", expense.optString("amount"));
        return txn;
    }

    static JSONObject approvalStatus(String id) throws JSONException {
        switch (id) {
            case "approved": return new JSONObject().put("id", id).put("name", APPROVED).put("color_code", "#4CAF50");
            case "rejected": return new JSONObject().put("id", id).put("name", REJECTED).put("color_code", "#F44336");
            case "sent_back": return new JSONObject().put("id", id).put("name", SENT_BACK).put("color_code", "#9C27B0");
            default: return new JSONObject().put("id", "pending").put("name", PENDING).put("color_code", "#FF9800");
        }
    }

    /** The report as report-details sends it (ReportDetailParser). */
    static JSONObject reportDetail(Store store, JSONObject report) throws JSONException {
        JSONArray transactions = new JSONArray();
        for (JSONObject expense : reportExpenses(store, report)) transactions.put(transaction(expense));
        return new JSONObject().put("report_id", report.getString("report_id")).put("name", report.optString("name"))
                .put("description", report.optString("description")).put("status", statusObject(report.optString("status")).toString())
                .put("is_deleted", "false").put("wallet", new JSONObject().put("id", report.optString("wallet_id"))
                        .put("name", report.optString("wallet_name")).toString())
                .put("extra_field", report.optJSONObject("extra_field") == null ? new JSONObject() : report.getJSONObject("extra_field"))
                .put("organisation", report.optString("org_id")).put("editable", String.valueOf(editable(report)))
                .put("amount", report.optString("amount", "0.00")).put("created_on", report.optString("created_on"))
                .put("updated_on", report.optString("updated_on", report.optString("created_on")))
                .put("policy_json", new JSONObject()).put("user", report.optString("user_id"))
                .put("multiple_trip_attach", true).put("trf", JSONObject.NULL).put("mr", JSONObject.NULL)
                .put("transactions", transactions).put("trip_urls", new JSONObject())
                .put("reported_trip_details", new JSONArray()).put("actions", new JSONArray());
    }

    /** A row of the employee's report lists (ReportListParser). */
    static JSONObject reportRow(JSONObject report) throws JSONException {
        return new JSONObject().put("report_id", report.getString("report_id")).put("user", report.optString("user_id"))
                .put("status", report.optString("status")).put("custom_report_status", statusObject(report.optString("status")))
                .put("amount", report.optString("amount", "0.00")).put("name", report.optString("name"))
                .put("date", report.optString("created_on")).put("description", report.optString("description"))
                .put("editable", editable(report)).put("organisation", report.optString("org_id"))
                .put("multiple_trip_attach", true).put("wallet_name", report.optString("wallet_name"))
                .put("transaction_count", String.valueOf(report.optJSONArray("transactions") == null ? 0
                        : report.getJSONArray("transactions").length()))
                .put("policy_json", new JSONObject());
    }

    static boolean canSee(Store store, JSONObject user, JSONObject item) {
        String me = user.optString("user_id");
        if (me.equals(item.optString("user_id")) || me.equals(item.optString("approver_id"))) return true;
        if (user.optBoolean("has_role") && user.optString("org_id").equals(item.optString("org_id"))) return true;
        JSONObject workflow = store.find(WORKFLOWS, "twf_id", item.optString("twf_id"));
        return workflow != null && workflow.toString().contains("\"" + me + "\"");
    }

    // ----- money requests (advances) -----

    private void registerMoneyRequests(StandInServer server) {
        server.post("card/v1/moneyreq/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            Store store = exchange.store();
            double amount;
            try {
                amount = Double.parseDouble(exchange.param("amount"));
            } catch (NumberFormatException | NullPointerException e) {
                return Answer.error(400, "Enter a valid amount");
            }
            if (amount <= 0) return Answer.error(400, "Amount can't be zero");
            String reason = exchange.param("reason");
            if (reason == null || reason.trim().isEmpty()) return Answer.error(400, "Reason is required");
            JSONObject wallet = store.find("wallets", "wallet_id", exchange.param("wallet_id"));
            if (wallet == null || !user.getString("user_id").equals(wallet.optString("user_id")))
                return Answer.error(400, "Wallet is required");
            if (amount > ADVANCE_BLOCKING_LIMIT || (amount > ADVANCE_WARNING_LIMIT && !"true".equals(exchange.param("skip_warning_policy"))))
                return policyViolation(amount > ADVANCE_BLOCKING_LIMIT);
            JSONObject approver = approver(store, user, null);
            JSONObject request = new JSONObject().put("req_id", store.nextId("MR")).put("user_id", user.getString("user_id"))
                    .put("org_id", user.optString("org_id")).put("amount", money(amount)).put("reason", reason.trim())
                    .put("wallet_id", wallet.getString("wallet_id")).put("wallet_name", wallet.optString("wallet_name"))
                    .put("status", PENDING).put("date", now().substring(0, 10)).put("created_on", now())
                    .put("approver_id", approver.getString("user_id"));
            if (exchange.param("trip") != null) request.put("trip", exchange.param("trip"));
            JSONObject workflow = startWorkflow(store, "3", request.getString("req_id"), user, approver, MONEY_STATE);
            request.put("twf_id", workflow.getString("twf_id"));
            store.list(MONEY).put(request);
            return Answer.ok("Money request sent to " + name(approver), new JSONObject().put("req_id", request.getString("req_id")));
        });
    }

    /** 400 with the rule broken, in the shape MakeMoneyRequestActivity's policy dialog reads. */
    static Answer policyViolation(boolean blocking) throws JSONException {
        String message = blocking ? "Advances above " + money(ADVANCE_BLOCKING_LIMIT) + " are not allowed"
                : "Advances above " + money(ADVANCE_WARNING_LIMIT) + " need your approver's attention";
        JSONObject rule = new JSONObject().put("advance_limit", new JSONObject().put("msg", message).put("notification", blocking ? "B" : "W"));
        JSONObject data = new JSONObject().put("is_blocking", blocking)
                .put("violations_data", new JSONObject().put("money_request", new JSONArray().put(new JSONObject().put("amount", rule))));
        return Answer.raw(400, new JSONObject().put("res_code", 1).put("res_str", message).put("res_data", data.toString()).toString());
    }

    /** A money request as the search lists and the workflow read it (RequestMoney). */
    static JSONObject moneyRow(Store store, JSONObject request) throws JSONException {
        JSONObject requestor = store.find("users", "user_id", request.getString("user_id"));
        return new JSONObject().put("resource_id", request.getString("req_id")).put("twf_id", request.optString("twf_id"))
                .put("created_on", request.optString("created_on")).put("updated_on", request.optString("updated_on", request.optString("created_on")))
                .put("requestor", actor(requestor))
                .put("object_data", new JSONObject().put("req_amt", request.optString("amount"))
                        .put("status", statusObject(request.optString("status")).toString()).put("reason", request.optString("reason"))
                        .put("wallet", new JSONObject().put("id", request.optString("wallet_id")).put("name", request.optString("wallet_name")))
                        .put("bill_url_arr", new JSONArray().toString()).put("policy_json", new JSONObject()));
    }

    // ----- workflows -----

    static JSONObject startWorkflow(Store store, String container, String resourceId, JSONObject requestor,
                                    JSONObject approver, String stateSetting) throws JSONException {
        JSONObject state = new JSONObject().put("twfs_id", Integer.parseInt(store.nextId(""))).put("actor_id", approver.getString("user_id"))
                .put("state_setting_id", stateSetting).put("action_map", JSONObject.NULL).put("created_on", now());
        JSONObject workflow = new JSONObject().put("twf_id", store.nextId("TWF")).put("container", container)
                .put("resource_id", resourceId).put("requestor_id", requestor.getString("user_id"))
                .put("created_on", now()).put("is_completed", false).put("is_recalled", false)
                .put("states", new JSONArray().put(state));
        store.list(WORKFLOWS).put(workflow);
        return workflow;
    }

    static JSONObject currentState(JSONObject workflow) throws JSONException {
        JSONArray states = workflow.getJSONArray("states");
        return states.getJSONObject(states.length() - 1);
    }

    /** The latest workflow of a resource, or null. */
    static JSONObject latestWorkflow(Store store, String container, String resourceId) throws JSONException {
        JSONObject latest = null;
        JSONArray workflows = store.list(WORKFLOWS);
        for (int i = 0; i < workflows.length(); i++) {
            JSONObject workflow = workflows.getJSONObject(i);
            if (container.equals(workflow.getString("container")) && resourceId.equals(workflow.getString("resource_id")))
                latest = workflow;
        }
        return latest;
    }

    static JSONObject resource(Store store, JSONObject workflow) {
        return "1".equals(workflow.optString("container")) ? store.find(REPORTS, "report_id", workflow.optString("resource_id"))
                : store.find(MONEY, "req_id", workflow.optString("resource_id"));
    }

    /** The workflow as track-workflows and resource-details send it (TrfWorkflowControllerImpl). */
    static JSONObject track(Store store, JSONObject workflow) throws JSONException {
        JSONObject requestor = store.find("users", "user_id", workflow.getString("requestor_id"));
        JSONObject item = resource(store, workflow);
        JSONArray states = new JSONArray();
        JSONArray stored = workflow.getJSONArray("states");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject state = stored.getJSONObject(i);
            boolean acted = !state.isNull("action_map");
            JSONArray pending = new JSONArray();
            if (!acted && !workflow.getBoolean("is_completed"))
                pending.put(actor(store.find("users", "user_id", state.getString("actor_id"))));
            states.put(new JSONObject().put("twfs_id", state.getInt("twfs_id")).put("is_automatic", false)
                    .put("pending_with_actors", pending).put("ad_hoc_state", JSONObject.NULL)
                    .put("action_map", acted ? state.get("action_map") : JSONObject.NULL)
                    .put("action_taken_by", acted ? actor(store.find("users", "user_id", state.getString("action_taken_by"))) : new JSONObject()));
        }
        JSONObject current = currentState(workflow);
        JSONObject track = new JSONObject().put("twf_id", workflow.getString("twf_id")).put("is_completed", workflow.getBoolean("is_completed"))
                .put("is_recalled", workflow.getBoolean("is_recalled")).put("draft", JSONObject.NULL)
                .put("requestor", actor(requestor)).put("twf_states", states)
                .put("current_state", new JSONObject().put("id", String.valueOf(current.getInt("twfs_id")))
                        .put("state_setting_id", current.getString("state_setting_id"))
                        .put("emp_as_actor", current.getString("actor_id").equals(workflow.getString("requestor_id"))))
                .put("workflow_approver_tnc", JSONObject.NULL).put("workflow_user_tnc", JSONObject.NULL)
                .put("created_on", workflow.getString("created_on"));
        if ("1".equals(workflow.getString("container"))) {
            JSONObject detail = reportDetail(store, item);
            JSONObject data = new JSONObject().put("report_id", item.getString("report_id")).put("name", item.optString("name"))
                    .put("description", item.optString("description")).put("amount", item.optString("amount"))
                    .put("wallet_name", item.optString("wallet_name")).put("wallet", item.optString("wallet_id"))
                    .put("status", statusObject(item.optString("status")).toString()).put("created_on", item.optString("created_on"))
                    .put("extra_field", detail.get("extra_field").toString()).put("policy_json", "{}")
                    .put("trf", JSONObject.NULL).put("mr", JSONObject.NULL).put("trip_urls", new JSONObject())
                    .put("reported_trip_details", new JSONArray())
                    .put("transaction_count", String.valueOf(item.getJSONArray("transactions").length()));
            track.put("object_data", data).put("line_items_data", detail.getJSONArray("transactions"));
        } else {
            JSONObject row = moneyRow(store, item);
            JSONObject approver = store.find("users", "user_id", current.getString("actor_id"));
            JSONObject line = new JSONObject().put("req_id", item.getString("req_id")).put("req_amt", item.optString("amount"))
                    .put("appr_amt", item.optString("approved_amount", item.optString("amount"))).put("reason", item.optString("reason"))
                    .put("status", statusObject(item.optString("status")).toString()).put("requestor", actor(requestor).toString())
                    .put("wallet", new JSONObject().put("id", item.optString("wallet_id")).put("name", item.optString("wallet_name")))
                    .put("approver", item.has("approved_amount") ? actor(approver).toString() : null);
            track.put("resource_id", row.get("resource_id")).put("object_data", row.get("object_data"))
                    .put("line_items_data", new JSONArray().put(line));
        }
        return track;
    }

    private void registerWorkflows(StandInServer server) {
        server.get("workflow/v1/resource-details/", exchange -> {
            String container = exchange.param("container");
            if (!"1".equals(container) && !"3".equals(container)) return null;
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            Store store = exchange.store();
            JSONObject latest = latestWorkflow(store, container, orEmpty(exchange.param("resource_id")));
            boolean others = "true".equals(exchange.param("other_twfs"));
            if (latest == null && others) return Answer.ok(new JSONArray());
            if (latest == null) return Answer.error(400, "This has not been submitted for approval");
            if (!canSee(store, user, resource(store, latest))) return Answer.error(400, "Not found");
            if (!others) return Answer.ok(track(store, latest));
            // the earlier workflows of the same report or request
            JSONArray earlier = new JSONArray();
            JSONArray workflows = store.list(WORKFLOWS);
            for (int i = 0; i < workflows.length(); i++) {
                JSONObject workflow = workflows.getJSONObject(i);
                if (workflow != latest && container.equals(workflow.getString("container"))
                        && latest.getString("resource_id").equals(workflow.getString("resource_id")))
                    earlier.put(track(store, workflow));
            }
            return Answer.ok(earlier);
        });

        server.get("workflow/v1/track-workflows/{id}/", exchange -> {
            JSONObject workflow = exchange.store().find(WORKFLOWS, "twf_id", exchange.path("id"));
            if (workflow == null) return null;
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if (!canSee(exchange.store(), user, resource(exchange.store(), workflow))) return Answer.error(400, "Not found");
            return Answer.ok(track(exchange.store(), workflow));
        });

        server.get("workflow/v1/state-settings/{id}/", exchange -> {
            String id = exchange.path("id");
            if (!REPORT_STATE.equals(id) && !MONEY_STATE.equals(id)) return null;
            boolean report = REPORT_STATE.equals(id);
            JSONArray actions = new JSONArray().put(APPROVE).put(REJECT);
            if (report) actions.put(SEND_BACK);
            return Answer.ok(new JSONObject().put("edit_expense_behalf", false).put("edit_expense_all", false)
                    .put("add_expense", report).put("is_part_approval", true).put("is_recall", true)
                    .put("is_download_pdf", report).put("is_split_allowed", false).put("is_confirmation_needed", false)
                    .put("is_adhoc", false).put("comments_mandatory", report)
                    .put("comments_meta_data", new JSONObject().put("container", true)
                            .put("specific_actions", new JSONArray()).put("violated_actions", new JSONArray()))
                    .put("acceptable_line_items", new JSONObject().put("pending", actions)).put("container_status", "pending"));
        });

        server.post("workflow/v1/container-action/", this::containerAction);

        StandInServer.Route recall = exchange -> {
            JSONObject workflow = exchange.store().find(WORKFLOWS, "twf_id", exchange.path("id"));
            if (workflow == null) return null;
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if (!user.getString("user_id").equals(workflow.getString("requestor_id")))
                return Answer.error(400, "Only the requestor can recall it");
            if (workflow.getBoolean("is_completed")) return Answer.error(400, "It can't be recalled any more");
            workflow.put("is_completed", true).put("is_recalled", true);
            JSONObject item = resource(exchange.store(), workflow);
            item.remove("approver_id");
            if ("1".equals(workflow.getString("container"))) {
                item.put("status", SAVED).put("updated_on", now());
                for (JSONObject expense : reportExpenses(exchange.store(), item)) expense.remove("approval_status");
                return Answer.ok("Report recalled", new JSONObject());
            }
            item.put("status", RECALLED).put("updated_on", now());
            return Answer.ok("Money request recalled", new JSONObject());
        };
        server.put("workflow/v1/recall/{id}/", recall);
        server.post("workflow/v1/recall/{id}/", recall);

        server.get("workflow/v1/comment/", exchange -> {
            String twfId = exchange.param("id");
            if (twfId == null || exchange.store().find(WORKFLOWS, "twf_id", twfId) == null) return null;
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONArray found = new JSONArray();
            JSONArray comments = exchange.store().list(COMMENTS);
            // newest first
            for (int i = comments.length() - 1; i >= 0; i--) {
                if (twfId.equals(comments.getJSONObject(i).optString("twf_id"))) found.put(comments.getJSONObject(i));
            }
            return Answer.ok(found);
        });

        server.post("workflow/v1/comment/", exchange -> {
            JSONObject workflow = exchange.store().find(WORKFLOWS, "twf_id", exchange.param("twf_id"));
            if (workflow == null) return null;
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String text = exchange.param("comment");
            if (text == null || text.trim().isEmpty()) return Answer.error(400, "Please enter some comment");
            JSONObject comment = new JSONObject().put("comment_id", exchange.store().nextId("C")).put("twf_id", workflow.getString("twf_id"))
                    .put("twfs_ref", String.valueOf(currentState(workflow).getInt("twfs_id"))).put("comment", text)
                    .put("created_on", now()).put("updated_on", now()).put("created_by", actor(user))
                    .put("com_type", orEmpty(exchange.param("com_type"))).put("sub_type", orEmpty(exchange.param("sub_type")))
                    .put("input_line_item", exchange.param("input_line_item") == null ? JSONObject.NULL : exchange.param("input_line_item"))
                    .put("resource_id", workflow.getString("resource_id"));
            exchange.store().list(COMMENTS).put(comment);
            return Answer.ok("Comment added", comment);
        });

        // The comments page (SmsConstants.adminWebviewUrl, CommentsActivity): the app hands it
        // window.initWebView(json) with the workflow (pageData.twf_id) and the session (hData.id,
        // hData.t_id), and it lists that workflow's comments as workflow/v1/comment/ gives them.
        server.get("mobilewebview", exchange -> Answer.raw(200, "<html><body><h1>Comments</h1><ul id=\"comments\"></ul><script>"
                + "window.initWebView = function (json) { var data = JSON.parse(json);"
                + " fetch('workflow/v1/comment/?id=' + encodeURIComponent(data.pageData.twf_id), {headers: {'MELRODEX-CID': data.hData.id, 'MELRODEX-TOKEN': data.hData.t_id}})"
                + ".then(function (answer) { return answer.json(); }).then(function (answer) { var list = document.getElementById('comments');"
                + " answer.res_data.forEach(function (comment) { var item = document.createElement('li');"
                + " item.textContent = comment.created_by.name + ': ' + comment.comment; list.appendChild(item); }); }); };</script></body></html>"));

        // each state's amounts: what was asked, then what its approver approved (the report summary)
        server.get("history/v1/containerhistory/", exchange -> {
            JSONObject workflow = exchange.store().find(WORKFLOWS, "twf_id", exchange.param("twf_id"));
            if (workflow == null) return null;
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject item = resource(exchange.store(), workflow);
            JSONArray history = new JSONArray().put(new JSONObject().put("twfs", new JSONObject().put("is_automatic", false))
                    .put("amount", item.optString("amount")));
            JSONArray states = workflow.getJSONArray("states");
            for (int i = 0; i < states.length(); i++) {
                JSONArray actionMap = states.getJSONObject(i).optJSONArray("action_map");
                double approved = 0;
                for (int k = 0; actionMap != null && k < actionMap.length(); k++)
                    approved += actionMap.getJSONObject(k).optDouble("approved_amount", 0);
                history.put(new JSONObject().put("twfs", new JSONObject().put("is_automatic", false))
                        .put("approved_amount", actionMap == null ? "" : money(approved)));
            }
            return Answer.ok(new JSONObject().put("container_history", history));
        });
    }

    /**
     * The approver's action: action_map is [{"item_id", "action", "currency_approved_amount"}],
     * one entry for each expense of the report (or for the money request). A report with any
     * expense sent back goes back to the employee; one with every expense rejected is rejected;
     * else it is approved at the amounts approved.
     */
    private Answer containerAction(Exchange exchange) throws Exception {
        Store store = exchange.store();
        JSONObject workflow = null;
        JSONArray workflows = store.list(WORKFLOWS);
        for (int i = 0; i < workflows.length(); i++) {
            JSONObject candidate = workflows.getJSONObject(i);
            if (String.valueOf(currentState(candidate).getInt("twfs_id")).equals(exchange.param("twfs_id"))
                    && candidate.getString("resource_id").equals(exchange.param("resource_id")))
                workflow = candidate;
        }
        if (workflow == null) return null;
        JSONObject user = exchange.user();
        if (user == null) return Answer.error(401, "Please login again.");
        JSONObject state = currentState(workflow);
        if (workflow.getBoolean("is_completed") || !state.isNull("action_map"))
            return Answer.error(400, "An action was already taken on this");
        if (!user.getString("user_id").equals(state.getString("actor_id"))) return Answer.error(400, "This is not waiting on you");
        JSONArray actions;
        try {
            actions = new JSONArray(orEmptyArray(exchange.param("action_map")));
        } catch (JSONException e) {
            return Answer.error(400, "Pick an action");
        }
        JSONObject item = resource(store, workflow);
        boolean report = "1".equals(workflow.getString("container"));
        List<JSONObject> lines = report ? reportExpenses(store, item) : java.util.Collections.singletonList(item);
        JSONArray taken = new JSONArray();
        List<String> chosen = new ArrayList<>();
        for (JSONObject line : lines) {
            String id = report ? txnId(line) : line.getString("req_id");
            JSONObject picked = null;
            for (int k = 0; k < actions.length(); k++)
                if (id.equals(actions.getJSONObject(k).optString("item_id"))) picked = actions.getJSONObject(k);
            String action = picked == null ? null : picked.optString("action", null);
            if (action == null || !(APPROVE.equals(action) || REJECT.equals(action) || (report && SEND_BACK.equals(action))))
                return Answer.error(400, report ? "Pick an action for every expense" : "Pick an action");
            double asked = line.optDouble("amount", 0), approved = REJECT.equals(action) ? 0 : asked;
            if (APPROVE.equals(action) && picked.has("currency_approved_amount")) {
                try {
                    approved = Double.parseDouble(picked.getString("currency_approved_amount"));
                } catch (NumberFormatException e) {
                    return Answer.error(400, "Enter a valid amount");
                }
                if (approved <= 0 || approved > asked) return Answer.error(400, "The approved amount must lie between 0 and the amount asked");
            }
            taken.put(new JSONObject().put("item_id", id).put("action", action).put("approved_amount", money(approved)));
            chosen.add(action);
        }
        state.put("action_map", taken).put("action_taken_by", user.getString("user_id")).put("updated_on", now());
        workflow.put("is_completed", true);
        item.remove("approver_id");
        item.put("updated_on", now());
        double total = 0;
        for (int k = 0; k < taken.length(); k++) total += taken.getJSONObject(k).getDouble("approved_amount");
        String outcome = chosen.contains(SEND_BACK) ? SENT_BACK : !chosen.contains(APPROVE) ? REJECTED : APPROVED;
        if (report) {
            for (int k = 0; k < lines.size(); k++) {
                JSONObject expense = lines.get(k);
                String action = chosen.get(k);
                if (SENT_BACK.equals(outcome)) {
                    expense.remove("approval_status");
                    expense.remove("approved_amount");
                } else {
                    expense.put("approval_status", APPROVE.equals(action) ? "approved" : REJECT.equals(action) ? "rejected" : "sent_back")
                            .put("approved_amount", taken.getJSONObject(k).getString("approved_amount"));
                }
            }
            item.put("status", outcome).put("approved_amount", money(total));
            return Answer.ok("Report " + outcome.toLowerCase(Locale.ROOT), new JSONObject());
        }
        item.put("status", outcome).put("approved_amount", money(total));
        if (APPROVED.equals(outcome)) {
            // the approved advance goes into the wallet the employee asked for
            JSONObject wallet = store.find("wallets", "wallet_id", item.optString("wallet_id"));
            if (wallet != null) wallet.put("balance", money(wallet.optDouble("balance", 0) + total));
        }
        return Answer.ok("Money request " + outcome.toLowerCase(Locale.ROOT), new JSONObject());
    }

    // ----- search: the report and money request lists -----

    private Answer search(Exchange exchange) throws Exception {
        String type = orEmpty(exchange.param("content_type"));
        JSONObject user = exchange.user();
        Store store = exchange.store();
        JSONArray rows = new JSONArray();
        switch (type) {
            case "mobile_saved_report_employee":
            case "mobile_submitted_report_employee":
            case "report_employee":
                if (user == null) return Answer.error(401, "Please login again.");
                for (JSONObject report : items(store.list(REPORTS))) {
                    if (!user.getString("user_id").equals(report.optString("user_id"))) continue;
                    if (type.contains("saved") && !editable(report) || type.contains("submitted") && editable(report)) continue;
                    if (matches(report, exchange.param("query"))) rows.put(reportRow(report));
                }
                break;
            case "pending_on_me_report":
            case "report":
            case "money_request":
            case "pending_on_me_money_request":
            case "money_request_history":
                if (user == null) return Answer.error(401, "Please login again.");
                boolean reports = type.contains("report");
                for (JSONObject item : items(store.list(reports ? REPORTS : MONEY))) {
                    JSONObject workflow = store.find(WORKFLOWS, "twf_id", item.optString("twf_id"));
                    if (!shown(type, user, item, workflow) || !matches(item, exchange.param("query"))) continue;
                    rows.put(reports ? workflowRow(store, item, workflow) : moneyRow(store, item));
                }
                break;
            case "shared_transaction":
                // the user's shares of colleagues' expenses: their own expenses with a parent expense
                if (user == null) return Answer.error(401, "Please login again.");
                for (JSONObject expense : items(store.list(EXPENSES)))
                    if (user.getString("user_id").equals(expense.optString("user_id")) && !expense.optString("parent_id").isEmpty())
                        rows.put(expense);
                break;
            default:
                return null;
        }
        return Answer.ok(new JSONObject().put("count", rows.length()).put("result", page(rows, exchange)));
    }

    /** Who sees what: the employee their own requests; the approver what waits on them and the history. */
    static boolean shown(String type, JSONObject user, JSONObject item, JSONObject workflow) throws JSONException {
        String me = user.getString("user_id");
        if ("money_request".equals(type)) return me.equals(item.optString("user_id"));
        if (workflow == null) return false;
        if (type.startsWith("pending_on_me")) return me.equals(item.optString("approver_id")) && !workflow.getBoolean("is_completed");
        boolean acted = me.equals(currentState(workflow).optString("action_taken_by"));
        boolean orgHistory = user.optBoolean("has_role") && user.optString("org_id").equals(item.optString("org_id"))
                && workflow.getBoolean("is_completed");
        return acted || orgHistory;
    }

    /** A report in an approver's list: its workflow with the report as object_data. */
    static JSONObject workflowRow(Store store, JSONObject report, JSONObject workflow) throws JSONException {
        JSONObject requestor = store.find("users", "user_id", report.getString("user_id"));
        return new JSONObject().put("twf_id", workflow.getString("twf_id")).put("created_on", workflow.getString("created_on"))
                .put("updated_on", report.optString("updated_on", workflow.getString("created_on"))).put("requestor", actor(requestor))
                .put("object_data", new JSONObject().put("report_id", report.getString("report_id")).put("name", report.optString("name"))
                        .put("description", report.optString("description")).put("amount", report.optString("amount"))
                        .put("status", statusObject(report.optString("status")).toString()).put("wallet_name", report.optString("wallet_name"))
                        .put("transaction_count", String.valueOf(report.getJSONArray("transactions").length()))
                        .put("policy_json", new JSONObject()));
    }

    /** The list filter: {"month": ["january"], "status": ["Saved"]}; an absent or empty one matches all. */
    static boolean matches(JSONObject item, String query) {
        try {
            JSONObject filter = new JSONObject(query == null || query.isEmpty() ? "{}" : query);
            JSONArray months = filter.optJSONArray("month"), statuses = filter.optJSONArray("status");
            if (months != null && months.length() > 0) {
                int month = Integer.parseInt(item.optString("created_on", item.optString("date")).substring(5, 7));
                String name = new java.text.DateFormatSymbols(Locale.ENGLISH).getMonths()[month - 1];
                if (!months.toString().toLowerCase(Locale.ROOT).contains("\"" + name.toLowerCase(Locale.ROOT) + "\"")) return false;
            }
            return statuses == null || statuses.length() == 0
                    || statuses.toString().toLowerCase(Locale.ROOT).contains("\"" + item.optString("status").toLowerCase(Locale.ROOT) + "\"");
        } catch (JSONException | RuntimeException e) {
            return true;
        }
    }

    // ----- helpers -----

    /** The approver: the one the employee chose (who must hold the approver role in the same
     * organisation), else the organisation's first other approver, else the employee. Null when
     * the chosen one can't approve. */
    static JSONObject approver(Store store, JSONObject user, String chosen) throws JSONException {
        JSONArray users = store.list("users");
        if (chosen != null && !chosen.isEmpty()) {
            JSONObject approver = store.find("users", "user_id", chosen);
            boolean valid = approver != null && approver != user && approver.optBoolean("has_role")
                    && user.optString("org_id").equals(approver.optString("org_id"));
            return valid ? approver : null;
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject other = users.getJSONObject(i);
            if (other != user && other.optBoolean("has_role") && user.optString("org_id").equals(other.optString("org_id")))
                return other;
        }
        return user;
    }

    static JSONArray statuses(String... names) throws JSONException {
        JSONArray array = new JSONArray();
        for (String name : names) array.put(statusObject(name));
        return array;
    }

    static JSONObject statusObject(String name) throws JSONException {
        String[][] known = {{SAVED, "1", "#808080"}, {PENDING, "2", "#FF9800"}, {APPROVED, "3", "#4CAF50"},
                {REJECTED, "4", "#F44336"}, {SENT_BACK, "5", "#9C27B0"}, {RECALLED, "6", "#607D8B"}};
        for (String[] status : known)
            if (status[0].equals(name))
                return new JSONObject().put("id", status[1]).put("name", name).put("color_code", status[2])
                        .put("is_success_status", APPROVED.equals(name));
        return new JSONObject().put("id", "0").put("name", name).put("color_code", "").put("is_success_status", false);
    }

    static JSONObject actor(JSONObject user) throws JSONException {
        if (user == null) return new JSONObject();
        return new JSONObject().put("melrodex_id", user.optString("melrodex_id", user.optString("user_id"))).put("name", name(user));
    }

    static String name(JSONObject user) {
        return (user.optString("first_name") + " " + user.optString("last_name")).trim();
    }

    static JSONArray page(JSONArray rows, Exchange exchange) throws JSONException {
        int offset = parse(exchange.param("offset"), 0), limit = parse(exchange.param("limit"), rows.length());
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, offset); i < Math.min(limit, rows.length()); i++) page.put(rows.get(i));
        return page;
    }

    static int parse(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException e) {
            return otherwise;
        }
    }

    static List<JSONObject> items(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.optJSONObject(i));
        return items;
    }

    static void remove(JSONArray array, JSONObject item) {
        for (int i = 0; i < array.length(); i++) if (array.opt(i) == item) array.remove(i);
    }

    static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    static String orEmptyArray(String value) {
        return value == null || value.isEmpty() ? "[]" : value;
    }

    static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** A one-page PDF listing the report and its expenses. */
    static String pdf(Store store, JSONObject report) throws JSONException {
        List<String> lines = new ArrayList<>();
        lines.add("Expense report " + report.getString("report_id") + ": " + report.optString("name"));
        lines.add(report.optString("description"));
        lines.add("Status: " + report.optString("status") + "    Total: " + report.optString("amount"));
        for (JSONObject expense : reportExpenses(store, report))
            lines.add(expense.optString("date", expense.optString("txn_date")) + "  "
                    + expense.optString("merchant", expense.optString("payee_merchant")) + "  " + expense.optString("amount"));
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 780 Td 14 TL");
        for (String line : lines)
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }
}
