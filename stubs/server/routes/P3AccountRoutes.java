package server.routes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import server.Answer;
import server.Exchange;
import server.StandInServer;

/**
 * Routes of part P3 (account and home) of the stand-in backend: sign-in by password or OTP, the
 * signed-in user's info, the organisation's configuration and what the app loads right after
 * sign-in. The password comes RSA-encrypted with the public key that fetchauthmode hands out; an
 * OTP is made by sendotp and printed, standing for the SMS.
 */
public class P3AccountRoutes implements StandInServer.Routes {

    private final KeyPair keys;
    private final SecureRandom random = new SecureRandom();

    public P3AccountRoutes() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @Override
    public void register(StandInServer server) {
        server.get("access/v1/countrycode/", exchange -> Answer.ok(exchange.store().list("country_codes")));

        // status "0": password sign-in, "1": OTP sign-in
        server.get("access/v1/fetchauthmode/", exchange -> {
            JSONObject user = findUser(exchange, exchange.param("user"), exchange.param("mobile_extension"));
            if (user == null) return Answer.error(400, "This user is not registered");
            return Answer.ok(new JSONObject()
                    .put("status", "otp".equals(user.optString("auth_mode")) ? "1" : "0")
                    .put("token_id", UUID.randomUUID().toString())
                    .put("public_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        });

        server.post("access/v1/sendotp/", exchange -> {
            String contact = exchange.param("email_id") != null ? exchange.param("email_id") : exchange.param("mobile_number");
            JSONObject user = findUser(exchange, contact, exchange.param("mobile_extension"));
            if (user == null) return Answer.error(400, "This user is not registered");
            String otp = String.format("%06d", random.nextInt(1_000_000));
            user.put("pending_otp", otp);
            System.out.println("stand-in server: OTP for " + contact + " is " + otp);
            return Answer.ok("OTP sent", null);
        });

        server.post("access/v1/login/", exchange -> {
            JSONObject user = findUser(exchange, exchange.param("user"), exchange.param("mobile_extension"));
            if (user == null) return Answer.error(400, "This user is not registered");
            if (exchange.param("otp") != null) {
                if (!exchange.param("otp").equals(user.optString("pending_otp", null))) return Answer.error(400, "Incorrect OTP");
                user.remove("pending_otp");
            } else if (!user.optString("password").equals(decrypt(exchange.param("password")))) {
                return Answer.error(400, "Incorrect password");
            }
            String[] session = exchange.store().signIn(user);
            JSONObject details = new JSONObject().put("org_id", user.getString("org_id")).put("has_role", user.optBoolean("has_role"));
            return Answer.ok("Login successful", new JSONObject().put("status", "0").put("details", details))
                    .header("MELRODEX-CID", session[0]).header("MELRODEX-TOKEN", session[1]);
        });

        server.get("access/v1/getuserinfo/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            return Answer.ok(new JSONObject().put("user_info", shown(user)));
        });

        server.post("access/v1/logout/", exchange -> Answer.ok("Logged out", null));

        server.get("organisation/v1/basicinfo/", exchange -> exchange.user() == null
                ? Answer.error(401, "Please login again.") : Answer.ok(exchange.store().seed().getJSONObject("organisation")));

        // The currencies the organisation allows: its default and its others, out of all currencies.
        server.get("organisation/v1/configorgcurrency/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject organisation = exchange.store().seed().getJSONObject("organisation");
            JSONObject orgCurrency = new JSONObject().put("default_curr", organisation.getString("default_curr"))
                    .put("other_curr_list", organisation.getJSONArray("other_curr_list"));
            return Answer.ok(new JSONObject().put("currency_list", exchange.store().list("currencies")).put("org_currency", orgCurrency));
        });

        server.get("access/v2/permissions/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray permissions = user.optJSONArray("permissions");
            return Answer.ok(new JSONObject().put("permission_list", permissions == null ? new JSONArray() : permissions));
        });

        // What waits for the approver, by kind, in the order that the admin home reads them.
        server.get("access/v1/pendingitems/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String[][] kinds = {{"Report Approval", "reports"}, {"Travel", "trfs"},
                    {"Money Request", "money_requests"}, {"Card Load Request", "card_loads"}};
            JSONArray items = new JSONArray();
            for (String[] kind : kinds) {
                JSONArray list = exchange.store().list(kind[1]);
                int count = 0;
                double amount = 0;
                for (int i = 0; i < list.length(); i++) {
                    if (user.getString("user_id").equals(list.getJSONObject(i).optString("approver_id"))) {
                        count++;
                        amount += list.getJSONObject(i).optDouble("amount", 0);
                    }
                }
                items.put(new JSONObject().put("title", kind[0]).put("count", String.valueOf(count))
                        .put("amount", String.format(java.util.Locale.ROOT, "%.2f", amount)).put("content_type", kind[1]));
            }
            return Answer.ok(new JSONObject().put("pending_items", items));
        });

        registerHome(server);
        registerEmployees(server);
        registerDelegation(server);
        registerAccount(server);
    }

    // ----- home: counts, wallets, cards, pending items -----

    /** Lists of the other parts whose entries (user_id, status, date, amount) the home counts. */
    static final String[][] PENDING = {{"expense", "expenses", "Unsubmitted"}, {"report", "reports", "Saved"}, {"travel", "trfs", "Saved"}};

    private void registerHome(StandInServer server) {
        server.get("search/v1/allcounts/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String me = user.getString("user_id");
            JSONObject counts = new JSONObject();
            if ("true".equals(exchange.param("has_role"))) {
                counts.put("users", orgUsers(exchange, user).length() - 1);
                counts.put("expense", count(exchange, "expenses", null, null));
                for (String[] kind : new String[][]{{"money_request", "money_requests"}, {"report", "reports"}, {"trf", "trfs"}, {"card_load_request", "card_loads"}}) {
                    counts.put(kind[0] + "_pending_on_me", count(exchange, kind[1], "approver_id", me));
                    counts.put(kind[0] + "_history", count(exchange, kind[1], null, null));
                }
            } else {
                counts.put("money_request", count(exchange, "money_requests", "user_id", me));
                counts.put("mobile_employee_expenses_pending", countStatus(exchange, "expenses", me, "Unsubmitted", true));
                counts.put("mobile_employee_expenses_history", countStatus(exchange, "expenses", me, "Unsubmitted", false));
                counts.put("mobile_employee_report_pending_new", countStatus(exchange, "reports", me, "Saved", true));
                counts.put("mobile_employee_report_history_new", countStatus(exchange, "reports", me, "Saved", false));
                counts.put("mobile_employee_trf_pending", countStatus(exchange, "trfs", me, "Saved", true));
                counts.put("mobile_employee_trf_history", countStatus(exchange, "trfs", me, "Saved", false));
                counts.put("upi_payment_pending", countStatus(exchange, "upi_payments", me, "Pending", true));
                counts.put("upi_payment_failed", countStatus(exchange, "upi_payments", me, "Failed", true));
                counts.put("active_collect_req_count", countStatus(exchange, "collect_requests", me, "Active", true));
            }
            return Answer.ok(counts);
        });

        server.get("wallet/v1/empwallet/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray wallets = new JSONArray();
            for (JSONObject wallet : mine(exchange, "wallets", user)) {
                wallets.put(new JSONObject().put("wallet_id", wallet.getString("wallet_id"))
                        .put("wallet_name", wallet.getString("wallet_name")).put("user_id", wallet.getString("user_id"))
                        .put("trans_limit", wallet.optString("balance", "0")).put("status", wallet.optBoolean("is_active", true) ? 0 : 1)
                        .put("is_default", String.valueOf(wallets.length() == 0))
                        .put("org_wallet", new JSONObject().put("org_wallet_id", wallet.getString("wallet_id"))
                                .put("wallet_config", new JSONObject().put("expense_report", true))));
            }
            return Answer.ok(wallets);
        });

        server.get("card/v1/getusercardwallet/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray cards = new JSONArray();
            for (JSONObject card : mine(exchange, "cards", user)) {
                String number = card.optString("card_number");
                cards.put(new JSONObject().put("card_kit_id", card.getString("card_id"))
                        .put("is_active", "active".equals(card.optString("status"))).put("card_no", number)
                        .put("last_four_digits", number.substring(Math.max(0, number.length() - 4)))
                        .put("user_name", user.optString("first_name") + " " + user.optString("last_name"))
                        .put("embossing_name", card.optString("name_on_card")).put("default_wallet", card.optString("wallet_id"))
                        .put("wallets", new JSONArray().put(card.optString("wallet_id"))));
            }
            return Answer.ok(cards);
        });

        // Pending items of one kind, grouped by the month of their date.
        server.get("access/v1/unsubmitteditems/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String[] kind = null;
            for (String[] candidate : PENDING) if (candidate[0].equals(exchange.param("item"))) kind = candidate;
            if (kind == null) return Answer.error(400, "Unknown item");
            Map<String, JSONObject> months = new LinkedHashMap<>();
            for (JSONObject entry : mine(exchange, kind[1], user)) {
                if (!kind[2].equalsIgnoreCase(entry.optString("status"))) continue;
                String month = MONTHS[Integer.parseInt(entry.getString("date").substring(5, 7)) - 1];
                JSONObject group = months.get(month);
                if (group == null) {
                    group = new JSONObject().put("month", month).put("count", 0).put("amount", "0.00")
                            .put("url", "status=" + kind[2] + "&month=" + month);
                    months.put(month, group);
                }
                group.put("count", group.getInt("count") + 1);
                group.put("amount", String.format(java.util.Locale.ROOT, "%.2f", Double.parseDouble(group.getString("amount")) + entry.optDouble("amount", 0)));
            }
            return Answer.ok(new JSONArray(months.values()));
        });

        server.get("organisation/v1/getorgbalance/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            double balance = 0;
            JSONArray wallets = exchange.store().list("wallets");
            for (int i = 0; i < wallets.length(); i++) {
                JSONObject owner = exchange.store().find("users", "user_id", wallets.getJSONObject(i).optString("user_id"));
                if (owner != null && owner.optString("org_id").equals(user.optString("org_id")))
                    balance += wallets.getJSONObject(i).optDouble("balance", 0);
            }
            return Answer.ok(new JSONObject().put("balance", String.format(java.util.Locale.ROOT, "%.2f", balance)));
        });
    }

    static final String[] MONTHS = {"january", "february", "march", "april", "may", "june", "july", "august",
            "september", "october", "november", "december"};

    /** Entries of a list whose key has the value (all entries when key is null). */
    private static int count(Exchange exchange, String list, String key, String value) {
        JSONArray entries = exchange.store().list(list);
        int count = 0;
        for (int i = 0; i < entries.length(); i++)
            if (key == null || value.equals(entries.optJSONObject(i).optString(key))) count++;
        return count;
    }

    /** The user's entries of a list whose status is (or, with matching false, is not) the status. */
    private static int countStatus(Exchange exchange, String list, String userId, String status, boolean matching) {
        int count = 0;
        JSONArray entries = exchange.store().list(list);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (userId.equals(entry.optString("user_id")) && status.equalsIgnoreCase(entry.optString("status")) == matching) count++;
        }
        return count;
    }

    private static java.util.List<JSONObject> mine(Exchange exchange, String list, JSONObject user) {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        JSONArray entries = exchange.store().list(list);
        for (int i = 0; i < entries.length(); i++)
            if (user.optString("user_id").equals(entries.optJSONObject(i).optString("user_id"))) found.add(entries.optJSONObject(i));
        return found;
    }

    private static JSONArray orgUsers(Exchange exchange, JSONObject user) {
        JSONArray found = new JSONArray();
        JSONArray users = exchange.store().list("users");
        for (int i = 0; i < users.length(); i++)
            if (user.optString("org_id").equals(users.optJSONObject(i).optString("org_id"))) found.put(users.optJSONObject(i));
        return found;
    }

    private static String name(JSONObject user) {
        return (user.optString("first_name") + " " + user.optString("last_name")).trim();
    }

    // ----- employees (admin) -----

    private void registerEmployees(StandInServer server) {
        server.get("access/v2/controlledusers/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if (!user.optBoolean("has_role")) return Answer.error(400, "You do not manage any users");
            JSONArray employees = new JSONArray();
            JSONArray users = orgUsers(exchange, user);
            for (int i = 0; i < users.length(); i++) {
                JSONObject employee = users.getJSONObject(i);
                if (employee == user) continue;
                employees.put(new JSONObject().put("key", employee.getString("user_id")).put("value", name(employee))
                        .put("email_id", employee.optString("email_id")).put("mobile_number", employee.optString("mobile_number"))
                        .put("user_identifier", employee.optString("employee_code", employee.getString("user_id"))));
            }
            return Answer.ok(employees);
        });

        server.get("access/v2/getorgroles/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            return Answer.ok(exchange.store().seed().getJSONObject("organisation").optJSONArray("roles"));
        });

        server.post("access/v2/empinvite/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String email = exchange.param("email_id"), mobile = exchange.param("mobile_number");
            if ((email == null || email.isEmpty()) && (mobile == null || mobile.isEmpty()))
                return Answer.error(400, "An email or a mobile number is required");
            if ((email != null && !email.isEmpty() && findUser(exchange, email, null) != null)
                    || (mobile != null && !mobile.isEmpty() && findUser(exchange, mobile, null) != null))
                return Answer.error(400, "This user is already registered");
            String id = exchange.store().nextId("user");
            exchange.store().list("users").put(new JSONObject().put("user_id", id).put("melrodex_id", id)
                    .put("org_id", user.getString("org_id")).put("org_name", user.optString("org_name"))
                    .put("email_id", email).put("mobile_extension", "+91").put("mobile_number", mobile)
                    .put("role", exchange.param("role")).put("invite_id", exchange.store().nextId("invite"))
                    .put("is_registered", false).put("auth_mode", "otp").put("has_role", false).put("flexi", new JSONArray()));
            return Answer.ok("Invitation sent", null);
        });
    }

    // ----- delegation -----

    /** A delegation as the app reads it, with the other user under "delegator" or "delegated". */
    private static JSONObject shownDelegation(Exchange exchange, JSONObject delegation, String side) throws org.json.JSONException {
        JSONObject other = exchange.store().find("users", "user_id", delegation.getString(side));
        String today = java.time.LocalDate.now().toString();
        boolean active = delegation.getString("from").compareTo(today) <= 0 && delegation.getString("to").compareTo(today) >= 0;
        return new JSONObject().put("id", delegation.getString("id")).put("created_on", delegation.optString("created_on"))
                .put("from", delegation.getString("from")).put("to", delegation.getString("to"))
                .put("role_type", delegation.optString("role_type")).put("reason", delegation.optString("reason"))
                .put("enable_switch", active)
                .put(side, new JSONObject().put("user_id", other.getString("user_id")).put("name", name(other))
                        .put("email_id", other.optString("email_id")).put("mobile_number", other.optString("mobile_number")));
    }

    private void registerDelegation(StandInServer server) {
        server.get("access/v2/delegate/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            boolean toMe = "delegated".equals(exchange.param("delegation_type"));
            JSONArray shown = new JSONArray();
            JSONArray delegations = exchange.store().list("delegations");
            for (int i = 0; i < delegations.length(); i++) {
                JSONObject delegation = delegations.getJSONObject(i);
                if (user.getString("user_id").equals(delegation.getString(toMe ? "delegated" : "delegator")))
                    shown.put(shownDelegation(exchange, delegation, toMe ? "delegator" : "delegated"));
            }
            return Answer.ok(shown);
        });

        // With only delegation_id: revoke it. Otherwise create one (from_date, to_date, delegated, reason, role_type).
        server.post("access/v1/delegate/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray delegations = exchange.store().list("delegations");
            if (exchange.param("from_date") == null) {
                for (int i = 0; i < delegations.length(); i++) {
                    JSONObject delegation = delegations.getJSONObject(i);
                    if (delegation.getString("id").equals(exchange.param("delegation_id"))
                            && delegation.getString("delegator").equals(user.getString("user_id"))) {
                        delegations.remove(i);
                        return Answer.ok("Delegation revoked", null);
                    }
                }
                return Answer.error(400, "No such delegation");
            }
            if (exchange.store().find("users", "user_id", exchange.param("delegated")) == null) return Answer.error(400, "Choose a user to delegate to");
            if (exchange.param("to_date").compareTo(exchange.param("from_date")) < 0) return Answer.error(400, "The end date is before the start date");
            delegations.put(new JSONObject().put("id", exchange.store().nextId("dlg")).put("delegator", user.getString("user_id"))
                    .put("delegated", exchange.param("delegated")).put("from", exchange.param("from_date")).put("to", exchange.param("to_date"))
                    .put("reason", exchange.param("reason")).put("role_type", exchange.param("role_type"))
                    .put("created_on", java.time.LocalDate.now().toString()));
            return Answer.ok("Delegation created", null);
        });

        server.post("access/v1/siwtchtodelegated/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject delegation = exchange.store().find("delegations", "id", exchange.param("delegation_id"));
            if (delegation == null || !delegation.getString("delegated").equals(user.getString("user_id"))
                    || !delegation.getString("delegator").equals(exchange.param("user_id")))
                return Answer.error(400, "This delegation is not assigned to you");
            if (!shownDelegation(exchange, delegation, "delegator").getBoolean("enable_switch"))
                return Answer.error(400, "This delegation is not active");
            return Answer.ok("Switched", new JSONObject().put("delegator", exchange.param("user_id")));
        });

        server.route("GET", "access/v1/exitfromdelegated/", exchange -> exchange.user() == null
                ? Answer.error(401, "Please login again.") : Answer.ok("Switched back", null));
        server.post("access/v1/exitfromdelegated/", exchange -> exchange.user() == null
                ? Answer.error(401, "Please login again.") : Answer.ok("Switched back", null));
    }

    // ----- terms, feedback, password -----

    private void registerAccount(StandInServer server) {
        server.get("access/v1/log_tnc_acceptance/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            user.put("is_tnc_accepted", true);
            return Answer.ok("Accepted", null);
        });

        server.post("access/v1/user-feedback/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String rating = exchange.param("rating");
            if (rating == null || Integer.parseInt(rating) < 1 || Integer.parseInt(rating) > 5) return Answer.error(400, "A rating of 1 to 5 is required");
            exchange.store().list("feedback").put(new JSONObject().put("user_id", user.getString("user_id")).put("rating", Integer.parseInt(rating))
                    .put("feedback", exchange.param("feedback")).put("module", exchange.param("module")));
            return Answer.ok("Thank you for your feedback", null);
        });

        // New password after an OTP sign-in (otp) or a change from the current one (passwd).
        server.post("access/v1/setpassword/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String newPassword = exchange.param("new_passwd");
            if (newPassword == null || newPassword.length() < 4) return Answer.error(400, "The password must be at least 4 characters");
            if (exchange.param("passwd") != null && !exchange.param("passwd").equals(user.optString("password")))
                return Answer.error(400, "The current password is wrong");
            user.put("password", newPassword);
            return Answer.ok("Password set", null);
        });
    }

    /** The user whose email, or mobile number with that extension, is the login id; or null. */
    private static JSONObject findUser(Exchange exchange, String loginId, String mobileExtension) {
        if (loginId == null) return null;
        JSONArray users = exchange.store().list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (loginId.equalsIgnoreCase(user.optString("email_id"))) return user;
            if (loginId.equals(user.optString("mobile_number"))
                    && (mobileExtension == null || mobileExtension.equals(user.optString("mobile_extension")))) return user;
        }
        return null;
    }

    /** The password the app encrypted with the public key; null when it isn't one. */
    private String decrypt(String encrypted) {
        if (encrypted == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The user as the app is shown it: without the password and the pending OTP. */
    private static JSONObject shown(JSONObject user) throws org.json.JSONException {
        JSONObject shown = new JSONObject();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password") && !key.equals("pending_otp") && !key.equals("auth_mode")) shown.put(key, user.get(key));
        }
        return shown;
    }
}
