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
 * Card, wallet, transfer and UPI routes of the stand-in backend. The seed's
 * "wallets" and "cards" are the user's; what the app does to them (status, limits, loads,
 * withdrawals, transfers, payments) is kept in the store, and each wallet's money moves
 * are its passbook ("ledger"). Searches of other parts' content types pass on (null).
 * It also stands in for the banks' net banking gateway, plainly: its page only shows the payment,
 * and a transaction counts as paid only when a test marks it so in the store.
 */
public class MoneyRoutes implements StandInServer.Routes {

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    @Override
    public void register(StandInServer server) {
        server.get("search/v1/search/", this::search);

        // cards
        server.post("card/v1/changecardstatus/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject card = exchange.store().find("cards", "card_id", exchange.param("card_id"));
            if (card == null) return Answer.error(400, "Card not found");
            if (!user.optString("password").equals(exchange.param("password"))) return Answer.error(400, "Incorrect password");
            card.put("status", "on".equals(exchange.param("status")) ? "active" : "blocked");
            return Answer.ok("Card status changed", new JSONObject().put("cur_status", card.getString("status")));
        });
        server.get("card/v1/carddetails/", exchange -> {
            JSONObject card = exchange.store().find("cards", "card_id", exchange.param("card_id"));
            if (card == null) return Answer.error(400, "Card not found");
            return Answer.ok(appCard(exchange, card));
        });
        // the card's details, with the OTP that access/v1/generateotp/ sent: "data" is the Base64 text of
        // the address of the card's details picture, which the list shows in place of the number
        server.get("card/v1/viewcard/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject card = exchange.store().find("cards", "card_id", exchange.param("card_id"));
            if (card == null || !user.getString("user_id").equals(card.optString("user_id"))) return Answer.error(400, "Card not found");
            if (!user.optString("pending_bank_otp", "-").equals(exchange.param("otp"))) return Answer.error(400, "Incorrect OTP");
            user.remove("pending_bank_otp");
            String picture = "http://" + exchange.header("Host") + "/cards/" + card.getString("card_id") + "/details.png";
            return Answer.ok("Card details are shown for 2 minutes", new JSONObject()
                    .put("data", java.util.Base64.getEncoder().encodeToString(picture.getBytes("UTF-8"))));
        });
        server.get("card/v1/limit-block-config/{id}/", exchange -> {
            JSONObject card = exchange.store().find("cards", "card_id", exchange.path("id"));
            if (card == null) return Answer.error(400, "Card not found");
            return Answer.ok(limits(card));
        });
        server.put("card/v1/limit-block-config/{id}/", exchange -> {
            JSONObject card = exchange.store().find("cards", "card_id", exchange.path("id"));
            if (card == null) return Answer.error(400, "Card not found");
            JSONObject body = exchange.json();
            if (body == null) return Answer.error(400, "Nothing to change");
            JSONObject config = limits(card);
            for (String key : new String[]{"block_config", "limit_config"}) {
                if (body.has(key)) config.put(key, body.get(key));
            }
            return Answer.ok("Card settings saved", config);
        });
        server.get("access/v1/generateotp/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            sendOtp(exchange, exchange.param("otp_type"));
            return Answer.ok("OTP sent", new JSONObject());
        });
        // the mobile number's check before a card is managed: an OTP under a request token
        server.get("access/v1/cms-verification/generate-otp", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            user.put("cms_otp_token", exchange.store().nextId("cms"));
            sendOtp(exchange, "CMS");
            return Answer.ok("OTP sent to your mobile number", new JSONObject().put("otp_request_token", user.getString("cms_otp_token")));
        });
        server.post("access/v1/cms-verification/resend-otp", exchange -> {
            JSONObject user = exchange.user();
            if (user == null || !user.optString("cms_otp_token").equals(exchange.param("otp_request_token"))) return Answer.error(400, "Request the OTP again");
            sendOtp(exchange, "CMS");
            return Answer.ok("OTP sent again", new JSONObject());
        });
        server.post("access/v1/cms-verification/submit-otp", exchange -> {
            JSONObject user = exchange.user();
            if (user == null || !user.optString("cms_otp_token").equals(exchange.param("otp_request_token"))) return Answer.error(400, "Request the OTP again");
            if (!user.optString("pending_bank_otp").equals(exchange.param("otp"))) return Answer.error(400, "Incorrect OTP");
            user.put("is_mobile_verified", true).remove("pending_bank_otp");
            return Answer.ok("Mobile number verified", new JSONObject());
        });

        // disputes of card transactions: kept on the transaction (list "expenses") as its "dispute"
        server.get("transaction/v1/dispute-reasons/", exchange -> {
            JSONArray reasons = new JSONArray();
            String[][] known = {{"ATM_CASH_NOT_DISPENSED", "Cash not dispensed"}, {"DUPLICATE_PROCESSING", "Charged twice"},
                    {"CREDIT_NOT_PROCESSED", "Refund not credited"}, {"SERVICE_NOT_RENDERED", "Goods or service not received"}};
            for (String[] reason : known) reasons.put(new JSONObject().put("id", reason[0]).put("name", reason[1]));
            return Answer.ok(reasons);
        });
        server.post("transaction/v1/dispute_transaction/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject txn = transaction(exchange, exchange.param("transaction_id"));
            if (txn == null) return Answer.error(400, "Transaction not found");
            if (exchange.param("reason") == null || exchange.param("reason").isEmpty()) return Answer.error(400, "Choose a reason");
            if (txn.has("dispute")) return Answer.error(400, "This transaction is already disputed");
            String extra = exchange.param("extra_parameters");
            JSONObject dispute = new JSONObject().put("id", exchange.store().nextId("dsp")).put("status", "0")
                    .put("display_status", "Raised").put("reason", exchange.param("reason"))
                    .put("user_comment", exchange.param("comment")).put("raised_by", exchange.header("MELRODEX-CID"))
                    .put("extra_parameters", extra == null || extra.isEmpty() ? new JSONObject() : new JSONObject(extra))
                    .put("attachments", new JSONArray()).put("created_on", now());
            txn.put("dispute", dispute.toString());
            return Answer.ok("Dispute raised", dispute);
        });
        server.post("transaction/v1/dispute-withdraw/", exchange -> {
            JSONArray all = exchange.store().list("expenses");
            for (int i = 0; i < all.length(); i++) {
                JSONObject txn = all.getJSONObject(i);
                if (txn.has("dispute") && new JSONObject(txn.getString("dispute")).optString("id").equals(exchange.param("dispute_id"))) {
                    txn.remove("dispute");
                    return Answer.ok("Dispute withdrawn", new JSONObject());
                }
            }
            return Answer.error(400, "No such dispute");
        });

        // wallets, loads, withdrawals, passbook
        server.get("access/v1/controlleduserwallets/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String userId = exchange.param("user_id") != null ? exchange.param("user_id") : user.getString("user_id");
            JSONArray wallets = new JSONArray();
            JSONArray all = exchange.store().list("wallets");
            for (int i = 0; i < all.length(); i++) {
                if (userId.equals(all.getJSONObject(i).optString("user_id"))) wallets.put(appWallet(all.getJSONObject(i)));
            }
            return Answer.ok(wallets);
        });
        server.post("wallet/v1/loadwallet/", exchange -> move(exchange, true));
        server.post("wallet/v1/withdrawwallet/", exchange -> move(exchange, false));
        // a card load request's approval: one state, on the organisation's admin (container "4")
        server.get("workflow/v1/resource-details/", exchange -> {
            if (!"4".equals(exchange.param("container"))) return null;
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            // a card load has one workflow: no earlier ones
            if ("true".equals(exchange.param("other_twfs"))) return Answer.ok(new JSONArray());
            JSONObject request = exchange.store().find("card_load_requests", "resource_id", exchange.param("resource_id"));
            return request == null ? Answer.error(400, "Not found") : Answer.ok(loadWorkflow(exchange, request));
        });
        server.get("workflow/v1/state-settings/{id}/", exchange -> {
            if (!LOAD_STATE.equals(exchange.path("id"))) return null;
            return Answer.ok(new JSONObject().put("edit_expense_behalf", false).put("edit_expense_all", false).put("add_expense", false)
                    .put("is_part_approval", true).put("is_recall", false).put("is_download_pdf", false).put("is_split_allowed", false)
                    .put("is_adhoc", false).put("comments_mandatory", false).put("container_status", "pending")
                    .put("acceptable_line_items", new JSONObject().put("pending", new JSONArray().put("Approve").put("Reject"))));
        });
        server.post("workflow/v1/container-action/", exchange -> {
            JSONObject request = exchange.store().find("card_load_requests", "resource_id", exchange.param("resource_id"));
            if (request == null || !String.valueOf(request.getInt("twfs_id")).equals(exchange.param("twfs_id"))) return null;
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if (!"pending".equals(request.getString("state"))) return Answer.error(400, "An action was already taken on this");
            if (!user.getString("user_id").equals(request.getString("approver_id"))) return Answer.error(400, "This is not waiting on you");
            JSONObject action = new JSONArray(exchange.param("action_map") == null ? "[]" : exchange.param("action_map")).optJSONObject(0);
            String chosen = action == null ? "" : action.optString("action");
            JSONObject data = request.getJSONObject("object_data");
            if ("Reject".equals(chosen)) {
                request.put("state", "rejected").put("updated_on", now());
                data.put("status", status("Rejected"));
                return Answer.ok("Load request rejected", new JSONObject());
            }
            if (!"Approve".equals(chosen)) return Answer.error(400, "Pick an action");
            String approved = action.optString("currency_approved_amount");
            if (!positive(approved) || Double.parseDouble(approved) > Double.parseDouble(data.getString("req_amt")))
                return Answer.error(400, "The approved amount must lie between 0 and the amount asked");
            JSONObject wallet = exchange.store().find("wallets", "wallet_id", data.getJSONObject("wallet").getString("id"));
            wallet.put("balance", money(wallet.optDouble("balance", 0) + Double.parseDouble(approved)));
            record(exchange, wallet, "Card load", "credit", approved);
            request.put("state", "approved").put("updated_on", now()).put("approved_amount", approved).put("acted_by", user.getString("user_id"));
            data.put("status", status("Approved"));
            return Answer.ok("Load request approved", new JSONObject());
        });
        server.post("wallet/v1/changewalletstatus/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject wallet = exchange.store().find("wallets", "wallet_id", exchange.param("wallet_id"));
            if (wallet == null) return Answer.error(400, "Wallet not found");
            if (!user.optString("password").equals(exchange.param("password"))) return Answer.error(400, "Incorrect password");
            wallet.put("is_active", !wallet.optBoolean("is_active", true));
            return Answer.ok("Wallet status changed", appWallet(wallet).put("current_status", wallet.getBoolean("is_active") ? "on" : "off"));
        });
        server.get("transaction/v1/passbook/", exchange -> {
            JSONArray rows = ledger(exchange, exchange.param("wallet_id"), exchange.param("from_date"), exchange.param("to_date"));
            JSONObject wallet = exchange.store().find("wallets", "wallet_id", exchange.param("wallet_id"));
            double closing = wallet == null ? 0 : wallet.optDouble("balance", 0);
            double opening = closing;
            for (int i = 0; i < rows.length(); i++) opening -= signed(rows.getJSONObject(i));
            return Answer.ok(new JSONObject().put("count", String.valueOf(rows.length()))
                    .put("opening_balance", money(opening)).put("closing_balance", money(closing))
                    .put("txn_arr", passbookRows(page(rows, exchange))));
        });
        server.get("transaction/v1/passbook/export-as-excel/", exchange -> {
            JSONArray rows = ledger(exchange, exchange.param("wallet_id"), exchange.param("from_date"), exchange.param("to_date"));
            if (rows.length() == 0) return Answer.ok("No transactions to export", new JSONObject());
            StringBuilder csv = new StringBuilder("date,merchant,type,amount\n");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                csv.append(row.getString("created_on")).append(',').append(row.optString("merchant")).append(',')
                        .append(row.getString("txn_type")).append(',').append(row.getString("amount")).append('\n');
            }
            String id = exchange.store().nextId("export");
            exchange.store().list("passbook_exports").put(new JSONObject().put("id", id).put("text", csv.toString()));
            return Answer.ok("Passbook exported", new JSONObject().put("link", "http://" + exchange.header("Host") + "/passbook-exports/" + id + "/"));
        });
        server.get("passbook-exports/{id}/", exchange -> {
            JSONObject export = exchange.store().find("passbook_exports", "id", exchange.path("id"));
            return export == null ? Answer.error(404, "No such export") : Answer.raw(200, export.getString("text"));
        });

        // organisation wallet, loading it, currency exchange
        server.get("wallet/v1/orgwallet/", exchange -> Answer.ok(new JSONObject().put("org_wallet_list", new JSONArray()
                .put(new JSONObject().put("org_wallet_id", "org-wallet-1").put("wallet_name", "Company account").put("status", 0)
                        .put("balance", money(orgBalance(exchange)))))));
        server.get("virtualaccount/v1/virtualaccount/", exchange -> Answer.ok(new JSONObject()
                .put("account_name", exchange.store().seed().getJSONObject("organisation").getString("org_name"))
                .put("va_account_number", "5550100007700001").put("ifsc_code", "NWBK0000101")
                .put("bank", "Northwind Bank").put("branch", "Main branch").put("address", "1 Harbour Road")
                .put("balance", money(orgBalance(exchange)))));
        server.post("organisation/v1/moneyrequest/", exchange -> {
            String amount = exchange.param("amount");
            if (amount == null || !amount.matches("\\d+(\\.\\d+)?") || Double.parseDouble(amount) <= 0) return Answer.error(400, "Enter a valid amount");
            if (exchange.param("ref_id") == null || exchange.param("ref_id").isEmpty()) return Answer.error(400, "Reference id is required");
            JSONObject request = new JSONObject().put("id", exchange.store().nextId("load")).put("amount", amount)
                    .put("request_type", exchange.param("request_type")).put("ref_id", exchange.param("ref_id"))
                    .put("transfer_date", exchange.param("transfer_date")).put("status", "pending");
            exchange.store().list("account_loads").put(request);
            return Answer.ok("Load request submitted", request);
        });
        // loading it by net banking: the banks' payment gateway is an outside service, so this
        // stand-in's gateway page only shows the payment; a transaction stays pending ("2") until a
        // test marks it paid ("1") in the store's "netbanking_txns", and verifying an unknown one gives "4";
        // the banks and their charges are the seed's "netbanking_banks"
        server.get("netbanking/bankcodes/", exchange -> Answer.ok(exchange.store().list("netbanking_banks")));
        server.get("netbanking/createtxnurl/", exchange -> netBanking(exchange, false));
        server.post("netbanking/createtxnurl/", exchange -> netBanking(exchange, true));
        server.get("netbanking-gateway/{id}/", exchange -> {
            JSONObject txn = exchange.store().find("netbanking_txns", "txn_id", exchange.path("id"));
            return txn == null ? Answer.error(404, "No such transaction") : Answer.raw(200, "Net banking (stand-in gateway): pay "
                    + txn.getString("amount") + " + " + txn.getString("bank_charge") + " INR to " + txn.getString("bank_name") + ", transaction " + txn.getString("txn_id"));
        });
        server.get("netbanking/verifytxn/{id}", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject txn = exchange.store().find("netbanking_txns", "txn_id", exchange.path("id"));
            return Answer.ok(txn == null ? new JSONObject().put("status", "4") : txn);
        });
        server.get("transaction/v1/currency-conversion/", exchange -> {
            JSONArray rates = exchange.store().list("currency_conversions");
            return Answer.ok(new JSONObject().put("total_count", String.valueOf(rates.length())).put("conversion_rates", rates.toString()));
        });
        server.post("transaction/v1/currency-conversion/", exchange -> {
            String from = exchange.param("from_currency"), to = exchange.param("to_currency");
            String first = exchange.param("first_currency_amount"), second = exchange.param("second_currency_amount");
            if (from == null || to == null || from.equals(to)) return Answer.error(400, "Choose two different currencies");
            if (!positive(first) || !positive(second)) return Answer.error(400, "Enter both amounts");
            JSONObject rate = new JSONObject().put("id", exchange.store().nextId("rate"))
                    .put("from_currency", currency(exchange, from).toString()).put("to_currency", currency(exchange, to).toString())
                    .put("from_currency_amount", first).put("to_currency_amount", second)
                    .put("conversion_rate", new java.math.BigDecimal(second).divide(new java.math.BigDecimal(first), 4, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString())
                    .put("from_date", exchange.param("from_date")).put("to_date", exchange.param("to_date"))
                    .put("editable", "true").put("currency_type", "true".equals(exchange.param("is_ta")) ? "2" : "1").put("org", exchange.store().seed().getJSONObject("organisation").toString());
            exchange.store().list("currency_conversions").put(rate);
            return Answer.ok("Exchange rate saved", rate);
        });

        // bank transfers
        server.get("wallet/v1/banktransfer/", exchange -> {
            JSONArray all = exchange.store().list("bank_transfers"), shown = new JSONArray();
            String walletId = exchange.param("wallet_id");
            for (int i = 0; i < all.length(); i++) {
                if (walletId == null || walletId.equals(all.getJSONObject(i).optString("wallet_id"))) shown.put(all.getJSONObject(i));
            }
            return Answer.ok(new JSONObject().put("payment_list", shown));
        });
        server.post("wallet/v1/banktransfer/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if (!user.optString("pending_bank_otp", "-").equals(exchange.param("otp"))) return Answer.error(400, "Incorrect OTP");
            JSONObject wallet = exchange.store().find("wallets", "wallet_id", exchange.param("wallet_id"));
            if (wallet == null) return Answer.error(400, "Wallet not found");
            String amount = exchange.param("amount");
            if (!positive(amount)) return Answer.error(400, "Enter a valid amount");
            if (Double.parseDouble(amount) + fee(amount) > wallet.optDouble("balance", 0)) return Answer.error(400, "Insufficient balance");
            user.remove("pending_bank_otp");
            wallet.put("balance", money(wallet.optDouble("balance", 0) - Double.parseDouble(amount) - fee(amount)));
            JSONObject transfer = new JSONObject().put("payment_id", exchange.store().nextId("pay"))
                    .put("wallet_id", wallet.getString("wallet_id")).put("wallet_name", wallet.getString("wallet_name"))
                    .put("bank_name", "Northwind Bank").put("account_number", "XXXXXX" + user.optString("mobile_number", "0000").substring(6))
                    .put("amount", amount).put("payment_type", exchange.param("payment_type")).put("status", "success")
                    .put("created_on", now());
            exchange.store().list("bank_transfers").put(transfer);
            record(exchange, wallet, "Bank transfer", "debit", amount);
            return Answer.ok("Transfer done", transfer);
        });
        server.get("wallet/v1/banktransferconfiguration/", exchange ->
                Answer.ok(new JSONObject().put("configuration_list", exchange.store().list("recurring_transfers"))));
        server.get("organisation/v1/fee-charge/break-up/", exchange -> {
            String amount = exchange.param("amount");
            if (!positive(amount)) return Answer.error(400, "Enter a valid amount");
            double fee = fee(amount);
            return Answer.ok("Fee " + money(fee) + ", total " + money(Double.parseDouble(amount) + fee),
                    new JSONObject().put("amount", amount).put("fee", money(fee)).put("total", money(Double.parseDouble(amount) + fee)));
        });
        server.get("payment/v1/ifsccode/", exchange -> {
            String ifsc = exchange.param("ifsc_code");
            if (ifsc == null || !ifsc.toUpperCase(Locale.US).matches("[A-Z]{4}0[A-Z0-9]{6}")) return Answer.error(400, "Invalid IFSC code");
            JSONObject branch = exchange.store().find("ifsc_branches", "ifsc", ifsc.toUpperCase(Locale.US));
            if (branch == null) return Answer.error(400, "No bank branch has this IFSC code");
            return Answer.ok(new JSONObject().put("bank", new JSONObject().put("bank_name", branch.getString("bank"))
                    .put("branch_name", branch.getString("branch")).put("address", branch.optString("address"))).put("ifsc_code", branch.getString("ifsc")));
        });

        // ATM finder: the nearby search the ATM screen sends (Places' answer shape), nearest first
        server.get("maps/api/place/nearbysearch/json", exchange -> {
            // Unlike the Places Nearby Search service, this stub reads only the location
            // parameter: it checks no API key and ignores radius, type, keyword and rankby, so
            // every ATM in the store comes back however far away it is. A request without location
            // throws here, where Places answers with status INVALID_REQUEST.
            String[] at = exchange.param("location").split(",");
            final double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
            java.util.List<JSONObject> atms = new java.util.ArrayList<>();
            JSONArray all = exchange.store().list("atms");
            for (int i = 0; i < all.length(); i++) atms.add(all.getJSONObject(i));
            // Orders by straight-line distance in raw degrees of latitude and longitude, as if
            // rankby=distance were always sent, whereas Places ranks by prominence unless it is
            // asked for distance.
            atms.sort(java.util.Comparator.comparingDouble(atm -> Math.hypot(atm.optDouble("lat") - lat, atm.optDouble("lng") - lng)));
            JSONArray results = new JSONArray();
            for (JSONObject atm : atms) {
                results.put(new JSONObject().put("name", atm.getString("name")).put("vicinity", atm.getString("vicinity"))
                        .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", atm.getDouble("lat")).put("lng", atm.getDouble("lng")))));
            }
            // Each result carries only name, vicinity and geometry.location, and all matches come
            // in one answer with no next_page_token, while Places adds fields such as place_id and
            // types and returns at most 20 results a page.
            return Answer.raw(200, new JSONObject().put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK").put("results", results).toString());
        });

        // UPI
        server.post("access/v1/sms-token/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String token = exchange.store().nextId("sms-token");
            user.put("upi_sms_token", token);
            return Answer.ok(new JSONObject().put("token_id", token).put("sender_no", "9876500099").put("encrypted_msg", "REG " + token));
        });
        server.post("access/v1/silent-sms/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if (!exchange.param("token_id").equals(user.optString("upi_sms_token"))) return Answer.error(400, "The SMS could not be verified");
            // a UPI id made of another mobile number than the user's now is not registered for this number
            boolean registered = user.optString("user_vpa").startsWith(user.getString("mobile_number") + "@");
            // the envelope's res_code tells the app verified (1) from already registered (2)
            return Answer.raw(200, new JSONObject().put("res_code", registered ? 2 : 1).put("res_str", registered ? "already registered" : "verified")
                    .put("res_data", new JSONObject()).toString());
        });
        server.post("access/v1/register-upi/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if (!user.optString("user_vpa").startsWith(user.getString("mobile_number") + "@")) user.put("user_vpa", user.getString("mobile_number") + "@northwind");
            user.put("upi_registered", true);
            return Answer.ok("Registered for UPI", new JSONObject().put("user_vpa", user.getString("user_vpa")));
        });
        server.post("access/v1/upi-auth-enable/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            user.put("upi_auth", "true".equals(exchange.param("enable_auth")));
            return Answer.ok(new JSONObject().put("enable_auth", user.getBoolean("upi_auth")));
        });
        server.post("transaction/v1/scan-qr/", exchange -> {
            String vpa = exchange.param("merchant_vpa");
            String uri = exchange.param("uri");
            if (vpa == null && uri != null && uri.startsWith("upi://")) {
                for (String part : uri.substring(uri.indexOf('?') + 1).split("&")) {
                    if (part.startsWith("pa=")) vpa = java.net.URLDecoder.decode(part.substring(3), "UTF-8");
                }
            }
            if (vpa == null || !vpa.contains("@")) return Answer.error(400, "Not a UPI payment code");
            JSONObject merchant = exchange.store().find("merchants", "merchant_vpa", vpa);
            if (merchant == null) return Answer.error(400, "Payee not found");
            return Answer.ok(merchant);
        });
        server.get("transaction/v1/get-upi-applicable-wallets/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray wallets = new JSONArray(), all = exchange.store().list("wallets");
            for (int i = 0; i < all.length(); i++) {
                JSONObject wallet = all.getJSONObject(i);
                if (!user.getString("user_id").equals(wallet.optString("user_id"))) continue;
                wallets.put(new JSONObject().put("wallet_id", wallet.getString("wallet_id")).put("wallet_name", wallet.getString("wallet_name"))
                        .put("trans_limit", wallet.optString("balance")).put("status", wallet.optBoolean("is_active", true) ? 0 : 1)
                        .put("wallet_applicable", wallet.optBoolean("is_active", true)).put("wallet_type", "Reimbursement"));
            }
            return Answer.ok(wallets);
        });
        server.post("transaction/v1/make-upi-payment/", exchange -> {
            JSONObject wallet = exchange.store().find("wallets", "wallet_id", exchange.param("wallet_id"));
            JSONObject merchant = exchange.store().find("merchants", "upi_merchant_id", exchange.param("upi_merchant_id"));
            if (wallet == null || merchant == null) return Answer.error(400, "Payee or wallet not found");
            return pay(exchange, wallet, merchant, exchange.param("amount"));
        });
        server.get("transaction/v1/get-payment-details/", exchange -> {
            JSONObject payment = exchange.store().find("upi_merchant_payments", "payment_id", exchange.param("payment_id"));
            return payment == null ? Answer.error(400, "No such payment") : Answer.ok(payment);
        });
        server.post("transaction/v1/action-upi-collect-money/", exchange -> {
            JSONObject request = exchange.store().find("upi_collect_requests", "collect_txn_id", exchange.param("collect_txn_id"));
            if (request == null || !"pending".equals(request.optString("state"))) return Answer.error(400, "This request is no longer open");
            if ("approved".equalsIgnoreCase(exchange.param("action")) || "approve".equalsIgnoreCase(exchange.param("action"))) {
                JSONObject wallet = exchange.store().find("wallets", "wallet_id", exchange.param("wallet_id"));
                if (wallet == null) return Answer.error(400, "Choose a wallet");
                Answer paid = pay(exchange, wallet, request.getJSONObject("merchant_details"), request.getString("amount"));
                request.put("state", "paid");
                return paid;
            }
            request.put("state", "declined");
            return Answer.ok("Request declined", new JSONObject());
        });
    }

    /** The searches of this file's content types; null passes other parts' types on. */
    private Answer search(Exchange exchange) throws Exception {
        String type = exchange.param("content_type");
        JSONObject user = exchange.user();
        JSONArray rows = new JSONArray();
        if ("card".equals(type)) {
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray cards = exchange.store().list("cards");
            for (int i = 0; i < cards.length(); i++) {
                if (user.getString("user_id").equals(cards.getJSONObject(i).optString("user_id"))) rows.put(appCard(exchange, cards.getJSONObject(i)));
            }
        } else if (type != null && type.startsWith("upi_payment")) {
            if (user == null) return Answer.error(401, "Please login again.");
            String status = type.equals("upi_payment") ? null : type.substring("upi_payment_".length());
            JSONArray payments = exchange.store().list("upi_merchant_payments");
            for (int i = payments.length() - 1; i >= 0; i--) {
                JSONObject payment = payments.getJSONObject(i);
                if (status == null || status.equalsIgnoreCase(payment.getString("status"))) rows.put(payment);
            }
        } else if ("collect_notification".equals(type)) {
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray requests = exchange.store().list("upi_collect_requests");
            for (int i = 0; i < requests.length(); i++) {
                if ("pending".equals(requests.getJSONObject(i).optString("state"))) rows.put(requests.getJSONObject(i));
            }
        } else if ("pending_on_me_card_load".equals(type) || "card_load_history".equals(type) || "card_load_req".equals(type)) {
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray requests = exchange.store().list("card_load_requests");
            for (int i = requests.length() - 1; i >= 0; i--) {
                JSONObject request = requests.getJSONObject(i);
                boolean pending = "pending".equals(request.optString("state"));
                if ("pending_on_me_card_load".equals(type) ? pending && user.getString("user_id").equals(request.optString("approver_id"))
                        : "card_load_history".equals(type) ? !pending
                        : user.getString("user_id").equals(request.optString("requestor_id"))) rows.put("card_load_req".equals(type) ? initiated(exchange, request) : request);
            }
        } else {
            return null;
        }
        return Answer.ok(new JSONObject().put("count", String.valueOf(rows.length())).put("result", page(rows, exchange)));
    }

    /** Loads (request) or withdraws money from a wallet, with the user's password. */
    private Answer move(Exchange exchange, boolean load) throws Exception {
        JSONObject user = exchange.user();
        if (user == null) return Answer.error(401, "Please login again.");
        if (!user.optString("password").equals(exchange.param("password"))) return Answer.error(400, "Incorrect password");
        JSONObject wallet = exchange.store().find("wallets", "wallet_id", exchange.param("wallet_id"));
        if (wallet == null) return Answer.error(400, "Wallet not found");
        String amount = exchange.param("amount");
        if (!positive(amount)) return Answer.error(400, "Enter a valid amount");
        if (!load) {
            if (Double.parseDouble(amount) > wallet.optDouble("balance", 0)) return Answer.error(400, "Insufficient balance");
            wallet.put("balance", money(wallet.optDouble("balance", 0) - Double.parseDouble(amount)));
            record(exchange, wallet, "Withdrawal", "debit", amount);
            return Answer.ok("Money withdrawn", appWallet(wallet));
        }
        JSONObject approver = user;
        JSONArray users = exchange.store().list("users");
        for (int i = 0; i < users.length() && !approver.optBoolean("has_role"); i++) {
            if (users.getJSONObject(i).optBoolean("has_role")) approver = users.getJSONObject(i);
        }
        JSONObject request = new JSONObject().put("resource_id", exchange.store().nextId("clr")).put("twf_id", exchange.store().nextId("twf"))
                .put("twfs_id", Integer.parseInt(exchange.store().nextId(""))).put("state", "pending")
                .put("approver_id", approver.getString("user_id")).put("requestor_id", user.getString("user_id"))
                .put("created_on", now()).put("updated_on", now()).put("user_id", exchange.param("user_id"))
                .put("requestor", actor(user))
                .put("object_data", new JSONObject().put("req_amt", amount).put("status", status("Pending"))
                        .put("reason", exchange.param("comment") == null ? "" : exchange.param("comment"))
                        .put("wallet", new JSONObject().put("id", wallet.getString("wallet_id")).put("name", wallet.getString("wallet_name"))));
        exchange.store().list("card_load_requests").put(request);
        return Answer.ok("Load request submitted for approval", request);
    }

    /** Net banking: the bank's charge for the amount, or (verified) a new transaction and its gateway page. */
    private static Answer netBanking(Exchange exchange, boolean verified) throws Exception {
        if (exchange.user() == null) return Answer.error(401, "Please login again.");
        JSONObject bank = exchange.store().find("netbanking_banks", "bank_code", exchange.param("bank_code"));
        if (bank == null) return Answer.error(400, "Choose a bank");
        String amount = exchange.param("amount");
        if (!positive(amount)) return Answer.error(400, "Enter a valid amount");
        if (!verified) return Answer.ok(new JSONObject().put("amount", amount).put("bank_charge", bank.getString("charge")));
        JSONObject txn = new JSONObject().put("txn_id", exchange.store().nextId("nb")).put("amount", amount)
                .put("bank_name", bank.getString("bank_name")).put("bank_charge", bank.getString("charge")).put("status", "2").put("created_on", now());
        exchange.store().list("netbanking_txns").put(txn);
        return Answer.ok(new JSONObject().put("txn_id", txn.getString("txn_id"))
                .put("link", "http://" + exchange.header("Host") + "/netbanking-gateway/" + txn.getString("txn_id") + "/"));
    }

    /** Pays a payee from a wallet; the payment is the UPI transaction the lists show. */
    private static Answer pay(Exchange exchange, JSONObject wallet, JSONObject merchant, String amount) throws Exception {
        amount = amount == null ? null : amount.trim();
        if (!positive(amount)) return Answer.error(400, "Enter a valid amount");
        boolean enough = Double.parseDouble(amount) <= wallet.optDouble("balance", 0);
        JSONObject payment = new JSONObject().put("payment_id", exchange.store().nextId("upi"))
                .put("txn_id", enough ? exchange.store().nextId("txn") : JSONObject.NULL)
                .put("status", enough ? "Success" : "Failed").put("amount", amount).put("currency", wallet.optString("currency_code", "356"))
                .put("payment_type", "UPI").put("created_on", now()).put("wallet_id", wallet.getString("wallet_id"))
                .put("wallet_name", wallet.getString("wallet_name")).put("merchant_details", merchant).put("bill_urls", new JSONArray());
        exchange.store().list("upi_merchant_payments").put(payment);
        if (!enough) {
            return Answer.raw(200, new JSONObject().put("res_code", 1).put("res_str", "Insufficient balance").put("res_data", payment).toString());
        }
        wallet.put("balance", money(wallet.optDouble("balance", 0) - Double.parseDouble(amount)));
        record(exchange, wallet, merchant.getString("merchant_name"), "debit", amount);
        return Answer.ok("Payment successful", payment);
    }

    /** A transaction of the store's "expenses", by its txn_id or id. */
    private static JSONObject transaction(Exchange exchange, String id) throws Exception {
        JSONObject txn = exchange.store().find("expenses", "txn_id", id);
        return txn != null ? txn : exchange.store().find("expenses", "id", id);
    }

    private static JSONObject appWallet(JSONObject wallet) throws Exception {
        return new JSONObject().put("wallet_id", wallet.getString("wallet_id")).put("wallet_name", wallet.getString("wallet_name"))
                .put("trans_limit", wallet.optString("balance", "0")).put("user_id", wallet.getString("user_id"))
                .put("status", wallet.optBoolean("is_active", true) ? 0 : 1).put("is_default", wallet.optString("is_default", "false")).put("shadow_credit", "0")
                .put("org_wallet", new JSONObject().put("org_wallet_id", "org-wallet-1")
                        .put("wallet_config", new JSONObject().put("expense_report", true).put("emp_transfer_w_to_ba", true)));
    }

    private static JSONObject appCard(Exchange exchange, JSONObject card) throws Exception {
        String number = card.getString("card_number").replace(" ", "");
        JSONObject wallet = exchange.store().find("wallets", "wallet_id", card.optString("wallet_id"));
        return new JSONObject().put("card_kit_id", card.getString("card_id")).put("is_active", "active".equals(card.optString("status")))
                .put("user_name", card.optString("name_on_card")).put("embossing_name", card.optString("name_on_card"))
                .put("last_four_digits", number.substring(number.length() - 4)).put("brand", "VISA").put("card_no", number)
                .put("wallets", new JSONArray().put(wallet == null ? new JSONObject() : appWallet(wallet)).toString())
                .put("default_wallet", card.optString("wallet_id")).put("is_virtual", false).put("seq_no", 1).put("is_melrodex_switch", "true")
                .put("status_code", "active".equals(card.optString("status")) ? 1 : 0);
    }

    /** The card's block and limit settings, made on first use: everything allowed, fixed limits. */
    private static JSONObject limits(JSONObject card) throws Exception {
        if (!card.has("config")) {
            JSONObject block = new JSONObject(), limit = new JSONObject();
            for (String region : new String[]{"DOM", "INTL"}) {
                JSONObject allowed = new JSONObject(), amounts = new JSONObject();
                for (String channel : new String[]{"ATM", "POS", "ECOM", "POS-CONTACTLESS"}) {
                    allowed.put(channel, true);
                    amounts.put(channel, new JSONObject().put("D", new JSONObject().put("AMT", 20000)).put("M", new JSONObject().put("AMT", 100000)));
                }
                block.put(region, allowed);
                limit.put(region, amounts);
            }
            card.put("config", new JSONObject().put("block_config", block).put("limit_config", limit));
        }
        return card.getJSONObject("config");
    }

    /** Makes an OTP for the signed-in user, printed as the stand-in for the SMS. */
    private static String sendOtp(Exchange exchange, String type) throws Exception {
        JSONObject user = exchange.user();
        String otp = String.format(Locale.US, "%06d", new java.util.Random().nextInt(1_000_000));
        if (user != null) user.put("pending_bank_otp", otp);
        System.out.println("stand-in server: " + type + " OTP is " + otp);
        return otp;
    }

    private static void record(Exchange exchange, JSONObject wallet, String merchant, String type, String amount) throws Exception {
        exchange.store().list("ledger").put(new JSONObject().put("txn_id", exchange.store().nextId("led"))
                .put("wallet_id", wallet.getString("wallet_id")).put("merchant", merchant).put("txn_type", type)
                .put("amount", amount).put("currency_amount", amount).put("created_on", now()).put("txn_date", now()));
    }

    private static JSONArray ledger(Exchange exchange, String walletId, String from, String to) throws Exception {
        JSONArray all = exchange.store().list("ledger"), rows = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject row = all.getJSONObject(i);
            String day = row.getString("created_on").substring(0, 10);
            if (walletId != null && !walletId.equals(row.getString("wallet_id"))) continue;
            if (from != null && day.compareTo(from) < 0 || to != null && day.compareTo(to) > 0) continue;
            rows.put(row);
        }
        return rows;
    }

    /** The ledger's rows as TransactionParser and PassbookAdapter read them: payee_merchant, and the sign from txn_type_identifier (C... credit, D... debit). */
    private static JSONArray passbookRows(JSONArray rows) throws Exception {
        JSONArray shown = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            shown.put(new JSONObject(row.toString()).put("payee_merchant", row.optString("merchant"))
                    .put("txn_type_identifier", "credit".equals(row.optString("txn_type")) ? "CR" : "DR"));
        }
        return shown;
    }

    private static JSONArray page(JSONArray rows, Exchange exchange) {
        int offset = parse(exchange.param("offset"), 0), limit = parse(exchange.param("limit"), rows.length());
        JSONArray page = new JSONArray();
        for (int i = offset; i < rows.length() && i < offset + Math.max(limit, 1); i++) page.put(rows.opt(i));
        return page;
    }

    private static double signed(JSONObject row) {
        return ("debit".equals(row.optString("txn_type")) ? -1 : 1) * row.optDouble("amount", 0);
    }

    private static double orgBalance(Exchange exchange) throws Exception {
        double balance = 1_000_000;
        JSONArray loads = exchange.store().list("account_loads");
        for (int i = 0; i < loads.length(); i++) {
            if ("approved".equals(loads.getJSONObject(i).optString("status"))) balance += loads.getJSONObject(i).optDouble("amount", 0);
        }
        JSONArray paid = exchange.store().list("netbanking_txns");
        for (int i = 0; i < paid.length(); i++) {
            if ("1".equals(paid.getJSONObject(i).optString("status"))) balance += paid.getJSONObject(i).optDouble("amount", 0);
        }
        return balance;
    }

    private static JSONObject currency(Exchange exchange, String code) throws Exception {
        JSONObject currency = exchange.store().find("currencies", "currency_code", code);
        return currency != null ? currency : new JSONObject().put("currency_code", code);
    }

    /** The bank transfer fee: 1%, at least 5 and at most 25. */
    private static double fee(String amount) {
        return Math.min(25, Math.max(5, Double.parseDouble(amount) / 100));
    }

    private static final String LOAD_STATE = "card_load_approval";

    /** A card load request's workflow as resource-details sends it (TrfWorkflowControllerImpl, money request form). */
    private static JSONObject loadWorkflow(Exchange exchange, JSONObject request) throws Exception {
        boolean pending = "pending".equals(request.getString("state"));
        JSONObject approver = exchange.store().find("users", "user_id", request.getString("approver_id"));
        JSONObject state = new JSONObject().put("twfs_id", request.getInt("twfs_id")).put("is_automatic", false)
                .put("pending_with_actors", pending ? new JSONArray().put(actor(approver)) : new JSONArray()).put("ad_hoc_state", JSONObject.NULL)
                .put("action_map", pending ? JSONObject.NULL : new JSONArray().put(new JSONObject().put("item_id", request.getString("resource_id"))
                        .put("action", request.getString("state")).put("approved_amount", request.optString("approved_amount", "0"))))
                .put("action_taken_by", pending ? new JSONObject() : actor(exchange.store().find("users", "user_id", request.getString("acted_by"))));
        JSONObject data = request.getJSONObject("object_data");
        JSONObject line = new JSONObject().put("req_id", request.getString("resource_id")).put("req_amt", data.getString("req_amt"))
                .put("appr_amt", request.optString("approved_amount", data.getString("req_amt"))).put("reason", data.getString("reason"))
                .put("status", data.getString("status")).put("requestor", request.getJSONObject("requestor").toString())
                .put("wallet", data.getJSONObject("wallet")).put("approver", pending ? null : actor(approver).toString());
        return new JSONObject().put("twf_id", request.getString("twf_id")).put("is_completed", !pending).put("is_recalled", false)
                .put("draft", JSONObject.NULL).put("requestor", request.getJSONObject("requestor")).put("twf_states", new JSONArray().put(state))
                .put("current_state", new JSONObject().put("id", String.valueOf(request.getInt("twfs_id"))).put("state_setting_id", LOAD_STATE)
                        .put("emp_as_actor", false))
                .put("workflow_approver_tnc", JSONObject.NULL).put("workflow_user_tnc", JSONObject.NULL).put("created_on", request.getString("created_on"))
                .put("resource_id", request.getString("resource_id")).put("object_data", data).put("line_items_data", new JSONArray().put(line));
    }

    /** A card load request as the Initiated list reads it (InitiatedMoneyRequest): its fields at the top, JSON texts for the objects. */
    private static JSONObject initiated(Exchange exchange, JSONObject request) throws Exception {
        JSONObject data = request.getJSONObject("object_data"), target = exchange.store().find("users", "user_id", request.optString("user_id"));
        return new JSONObject().put("req_amt", data.getString("req_amt")).put("appr_amt", request.optString("approved_amount", null))
                .put("status", data.getString("status")).put("reason", data.getString("reason")).put("wallet", data.getJSONObject("wallet").toString())
                .put("requestor", request.getJSONObject("requestor").toString()).put("target_user", target == null ? null : actor(target).toString())
                .put("approver", request.has("acted_by") ? actor(exchange.store().find("users", "user_id", request.getString("acted_by"))).toString() : null)
                .put("is_recalled", false).put("req_date", request.getString("created_on"));
    }

    private static JSONObject actor(JSONObject user) throws Exception {
        return new JSONObject().put("melrodex_id", user.getString("user_id")).put("name", user.optString("first_name") + " " + user.optString("last_name"));
    }

    /** A request's status as the lists and the workflow screen read it (JSON text with its name). */
    private static String status(String name) throws Exception {
        return new JSONObject().put("name", name).put("is_success_status", "Approved".equals(name)).toString();
    }

    private static boolean positive(String amount) {
        return amount != null && amount.matches("\\d+(\\.\\d+)?") && Double.parseDouble(amount) > 0;
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
