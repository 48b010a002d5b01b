/*
 * Registers the account, home, delegation, profile, KYC, registration, card PIN, password and
 * flight-preference routes, most of which read the session user through Exchange.user() and answer
 * 401 without one. State lives in the Store's JSON lists and on the user and card objects
 * themselves: one route puts a field such as pending_otp, set_password_otp, pin_otp_token or
 * otp_verified, and a later route checks and clears it, so the sign-in, registration and PIN flows
 * only succeed when their routes are called in order. One RSA key pair, made when this object is
 * built, serves both the password sign-in and the PIN setting.
 */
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
import server.Store;

import static server.routes.ReportsRoutes.items;

/**
 * Account and home routes of the stand-in backend: sign-in by password or OTP, the
 * signed-in user's info, the organisation's configuration and what the app loads right after
 * sign-in, and a trip's flight preferences. The password comes RSA-encrypted with the public key
 * that fetchauthmode hands out; an OTP is made by sendotp and printed, standing for the SMS.
 */
public class AccountRoutes implements StandInServer.Routes {

    /**
     * Made once per routes object, so each server start hands out a new public key; a password
     * encrypted for an earlier run's key no longer decrypts and reads as incorrect.
     */
    private final KeyPair keys;
    /**
     * Source of the six-digit OTPs: nextInt(1_000_000) gives 0 to 999999 and %06d pads it, so 42
     * is sent as 000042.
     */
    private final SecureRandom random = new SecureRandom();

    public AccountRoutes() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @Override
    public void register(StandInServer server) {
        // Answers the seed's country_codes array as it stands, or an empty one that Store.list
        // adds when the seed has none.
        server.get("access/v1/countrycode/", exchange -> Answer.ok(exchange.store().list("country_codes")));

        // status "0": password sign-in, "1": OTP sign-in
        server.get("access/v1/fetchauthmode/", exchange -> {
            // The login id may be an email or a mobile number; findUser tries both against each
            // user.
            JSONObject user = findUser(exchange, exchange.param("user"), exchange.param("mobile_extension"));
            if (user == null) return Answer.error(400, "This user is not registered");
            // token_id is a new random value on each call and nothing keeps it; public_key is the
            // X.509 encoding of this run's RSA public key in Base64, the key that decrypt expects
            // the password to be encrypted with.
            return Answer.ok(new JSONObject()
                    .put("status", "otp".equals(user.optString("auth_mode")) ? "1" : "0")
                    .put("token_id", UUID.randomUUID().toString())
                    .put("public_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        });

        // The contact is taken from email_id or, when that is absent, mobile_number.
        server.post("access/v1/sendotp/", exchange -> {
            String contact = exchange.param("email_id") != null ? exchange.param("email_id") : exchange.param("mobile_number");
            JSONObject user = findUser(exchange, contact, exchange.param("mobile_extension"));
            if (user == null) return Answer.error(400, "This user is not registered");
            String otp = String.format("%06d", random.nextInt(1_000_000));
            // The OTP replaces any earlier pending_otp on the user and is printed to standard
            // output in place of the SMS, so it is read from the server log.
            user.put("pending_otp", otp);
            System.out.println("stand-in server: OTP for " + contact + " is " + otp);
            // With null data, Answer.ok leaves res_data out of the envelope.
            return Answer.ok("OTP sent", null);
        });

        // One route serves both sign-in kinds: an otp parameter selects the OTP branch, otherwise
        // the password branch decrypts and compares. Only a passing branch reaches signIn, so a
        // failed attempt opens no session.
        server.post("access/v1/login/", exchange -> {
            JSONObject user = findUser(exchange, exchange.param("user"), exchange.param("mobile_extension"));
            if (user == null) return Answer.error(400, "This user is not registered");
            if (exchange.param("otp") != null) {
                // optString with a null default gives null when no OTP is pending, so the
                // comparison fails and a user who never called sendotp gets Incorrect OTP.
                if (!exchange.param("otp").equals(user.optString("pending_otp", null))) return Answer.error(400, "Incorrect OTP");
                // An invited user who has not registered yet: status "2" leads to the registration,
                // which checks the same OTP again (verifyotp).
                if (!user.optBoolean("is_registered", true))
                    return Answer.ok("Please register", new JSONObject().put("status", "2").put("details", new JSONObject()
                            .put("org_id", user.getString("org_id")).put("invite_id", user.getString("invite_id")).put("is_registred", "1")));
                // Kept for the password that the app offers to set right after this sign-in.
                user.put("set_password_otp", user.remove("pending_otp"));
            } else if (!user.optString("password").equals(decrypt(exchange.param("password")))) {
                // decrypt gives null for text that isn't valid Base64 or wasn't encrypted with
                // this run's key, and a user without a password compares as the empty string, so
                // both cases end here.
                return Answer.error(400, "Incorrect password");
            }
            // signIn keeps this very user object from the users list under a new token; the cid
            // and token go back as response headers, and requests that send them again are what
            // Exchange.user() resolves.
            String[] session = exchange.store().signIn(user);
            // has_role is false for a user without that key.
            JSONObject details = new JSONObject().put("org_id", user.getString("org_id")).put("has_role", user.optBoolean("has_role"));
            // status "4": signed in by OTP without a password yet; the app offers to set one.
            String status = exchange.param("otp") != null && !user.has("password") ? "4" : "0";
            // The session headers ride on the same 200 answer that carries the status and details.
            return Answer.ok("Login successful", new JSONObject().put("status", status).put("details", details))
                    .header("MELRODEX-CID", session[0]).header("MELRODEX-TOKEN", session[1]);
        });

        // The answer is a copy without secrets (shown), extended with roles and approvers
        // (withRoles) and the organisation's KYC document types.
        server.get("access/v1/getuserinfo/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // The document types that the organisation takes for KYC go with it (the document screens' "doc_type").
            JSONObject organisation = exchange.store().seed().getJSONObject("organisation");
            // tnc_url is built from this server's own base URL, so it points at the tnc/ page of
            // the running port.
            return Answer.ok(new JSONObject().put("user_info", withRoles(exchange, shown(user))
                    .put("poi_doc_type", organisation.opt("poi_doc_type")).put("poa_doc_type", organisation.opt("poa_doc_type"))
                    .put("tnc_url", server.baseUrl() + "tnc/")));
        });

        // Needs no valid session: signOut removes whatever session the token header names, and a
        // missing or unknown token still gets 200.
        server.post("access/v1/logout/", exchange -> {
            exchange.store().signOut(exchange.header("MELRODEX-TOKEN"));
            return Answer.ok("Logged out", null);
        });

        // Answers the seed's organisation object itself, every key included.
        server.get("organisation/v1/basicinfo/", exchange -> exchange.user() == null
                ? Answer.error(401, "Please login again.") : Answer.ok(exchange.store().seed().getJSONObject("organisation")));

        // The currencies the organisation allows: its default and its others, out of all currencies.
        server.get("organisation/v1/configorgcurrency/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject organisation = exchange.store().seed().getJSONObject("organisation");
            // default_curr and other_curr_list must be present in the organisation, or getString
            // and getJSONArray throw; the full currencies list is sent beside them unfiltered.
            JSONObject orgCurrency = new JSONObject().put("default_curr", organisation.getString("default_curr"))
                    .put("other_curr_list", organisation.getJSONArray("other_curr_list"));
            return Answer.ok(new JSONObject().put("currency_list", exchange.store().list("currencies")).put("org_currency", orgCurrency));
        });

        server.get("access/v2/permissions/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray permissions = user.optJSONArray("permissions");
            // A user without a permissions array gets an empty list rather than a missing key.
            return Answer.ok(new JSONObject().put("permission_list", permissions == null ? new JSONArray() : permissions));
        });

        // What waits for the approver, by kind, in the order that the admin home reads them.
        server.get("access/v1/pendingitems/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // Each row is title, store list and content type; a list's entries count when their
            // approver_id is the signed-in user, whatever their status.
            String[][] kinds = {{"Report Approval", "reports", "pending_on_me_report"}, {"Travel", "trfs", "pending_on_me_trf"},
                    {"Money Request", "money_requests", "pending_on_me_money_request"}, {"Card Load Request", "card_load_requests", "pending_on_me_card_load"}};
            JSONArray items = new JSONArray();
            for (String[] kind : kinds) {
                JSONArray list = exchange.store().list(kind[1]);
                int count = 0;
                double amount = 0;
                // Two matching entries of amounts 100 and 250.5 give count "2" and amount
                // "350.50"; an entry without amount adds 0, and Locale.ROOT keeps the decimal
                // point a dot.
                for (int i = 0; i < list.length(); i++) {
                    if (user.getString("user_id").equals(list.getJSONObject(i).optString("approver_id"))) {
                        count++;
                        amount += list.getJSONObject(i).optDouble("amount", 0);
                    }
                }
                items.put(new JSONObject().put("title", kind[0]).put("count", String.valueOf(count))
                        .put("amount", String.format(java.util.Locale.ROOT, "%.2f", amount)).put("content_type", kind[2]));
            }
            return Answer.ok(new JSONObject().put("pending_items", items));
        });

        registerHome(server);
        registerEmployees(server);
        registerDelegation(server);
        registerAccount(server);
        registerProfile(server);
        registerKyc(server);
        registerRegistration(server);
        registerCardPin(server);
        registerFlightPreferences(server);
        registerPages(server);
    }

    // ----- home: counts, wallets, cards, pending items -----

    /**
     * Lists of the other parts whose entries (user_id, status, date, amount) the home counts: the
     * item, the list, the pending status and the content type of the search that lists them.
     */
    static final String[][] PENDING = {{"expense", "expenses", "Unsubmitted", "mobile_employee_expenses_pending"},
            {"report", "reports", "Saved", "mobile_saved_report_employee"}, {"travel", "trfs", "Saved", "mobile_trf_saved_employee"}};

    private void registerHome(StandInServer server) {
        // The has_role request parameter, not the user's own flag, picks between the admin counts
        // and the employee counts, so the same user gets either set depending on what is sent.
        server.get("search/v1/allcounts/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String me = user.getString("user_id");
            JSONObject counts = new JSONObject();
            if ("true".equals(exchange.param("has_role"))) {
                // orgUsers includes the signed-in admin, so one is taken off: an organisation of
                // four users counts 3.
                counts.put("users", orgUsers(exchange, user).length() - 1);
                // With a null key, count matches each entry, so this is every expense in the list,
                // of all users.
                counts.put("expense", count(exchange, "expenses", null, null));
                for (String[] kind : new String[][]{{"money_request", "money_requests"}, {"report", "reports"}, {"trf", "trfs"}, {"card_load_request", "card_load_requests"}}) {
                    // For each kind, pending_on_me counts entries pending on this admin and
                    // history counts acted-on entries of anyone; countActed shows how the status
                    // decides.
                    counts.put(kind[0] + "_pending_on_me", countActed(exchange, kind[1], me));
                    counts.put(kind[0] + "_history", countActed(exchange, kind[1], null));
                }
            } else {
                counts.put("money_request", count(exchange, "money_requests", "user_id", me));
                // Each pending and history pair splits the user's own entries of a list by one
                // status: Unsubmitted expenses or Saved reports and travel requests are pending,
                // every other status of theirs is history.
                counts.put("mobile_employee_expenses_pending", countStatus(exchange, "expenses", me, "Unsubmitted", true));
                counts.put("mobile_employee_expenses_history", countStatus(exchange, "expenses", me, "Unsubmitted", false));
                counts.put("mobile_employee_report_pending_new", countStatus(exchange, "reports", me, "Saved", true));
                counts.put("mobile_employee_report_history_new", countStatus(exchange, "reports", me, "Saved", false));
                counts.put("mobile_employee_trf_pending", countStatus(exchange, "trfs", me, "Saved", true));
                counts.put("mobile_employee_trf_history", countStatus(exchange, "trfs", me, "Saved", false));
                // These three are counted over the whole list by status or state, every user's
                // entries included.
                counts.put("upi_payment_pending", count(exchange, "upi_merchant_payments", "status", "Pending"));
                counts.put("upi_payment_failed", count(exchange, "upi_merchant_payments", "status", "Failed"));
                counts.put("active_collect_req_count", count(exchange, "upi_collect_requests", "state", "pending"));
            }
            return Answer.ok(counts);
        });

        server.get("wallet/v1/empwallet/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray wallets = new JSONArray();
            // Each of the user's wallets is reshaped for the app: the stored balance becomes
            // trans_limit (0 when absent), and is_active false gives status 1 while anything else
            // gives 0.
            for (JSONObject wallet : mine(exchange, "wallets", user)) {
                // A wallet without is_default is the default only when it is the first put into
                // the answer: wallets.length() is 0 then, giving "true", and "false" for the rest.
                wallets.put(new JSONObject().put("wallet_id", wallet.getString("wallet_id"))
                        .put("wallet_name", wallet.getString("wallet_name")).put("user_id", wallet.getString("user_id"))
                        .put("trans_limit", wallet.optString("balance", "0")).put("status", wallet.optBoolean("is_active", true) ? 0 : 1)
                        .put("is_default", wallet.optString("is_default", String.valueOf(wallets.length() == 0)))
                        .put("org_wallet", new JSONObject().put("org_wallet_id", wallet.getString("wallet_id"))
                                .put("wallet_config", new JSONObject().put("expense_report", true).put("money_request_allowed", true))));
            }
            return Answer.ok(new JSONObject().put("wallets", wallets));
        });

        server.get("card/v1/getusercardwallet/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray cards = new JSONArray();
            for (JSONObject card : mine(exchange, "cards", user)) {
                // card_number defaults to the empty string; the last four characters come from
                // substring, so 1234567812345678 gives 5678 and a number shorter than four is
                // given whole.
                String number = card.optString("card_number");
                // is_active is true only when the stored status is exactly "active"; the card's
                // own id is sent as card_kit_id.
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
            // The item parameter picks a PENDING row by its first column; an item that no row
            // names, or none at all, gets 400.
            for (String[] candidate : PENDING) if (candidate[0].equals(exchange.param("item"))) kind = candidate;
            if (kind == null) return Answer.error(400, "Unknown item");
            // The LinkedHashMap keeps months in the order their first entry appears in the list,
            // not in calendar order.
            Map<String, JSONObject> months = new LinkedHashMap<>();
            for (JSONObject entry : mine(exchange, kind[1], user)) {
                // Only the user's entries whose status equals the row's pending status, ignoring
                // case, are grouped.
                if (!kind[2].equalsIgnoreCase(entry.optString("status"))) continue;
                // The month comes from characters 5 and 6 of a yyyy-MM-dd date: "03" gives index
                // 2, "march". An entry without a date, or with a shorter one, throws, and the
                // request gets 500.
                String month = MONTHS[Integer.parseInt(entry.getString("date").substring(5, 7)) - 1];
                JSONObject group = months.get(month);
                if (group == null) {
                    // A new group starts at count 0 and amount "0.00" and carries the search URL
                    // that lists that month's entries of the row's content type.
                    group = new JSONObject().put("month", month).put("count", 0).put("amount", "0.00")
                            .put("url", "search/v1/search/?query={\"month\":[\"" + month + "\"]}&content_type=" + kind[3]);
                    months.put(month, group);
                }
                group.put("count", group.getInt("count") + 1);
                // The running amount is kept as a two-decimal string and parsed back for each
                // entry: "0.00" plus 120.5 gives "120.50", then plus 30 gives "150.50".
                group.put("amount", String.format(java.util.Locale.ROOT, "%.2f", Double.parseDouble(group.getString("amount")) + entry.optDouble("amount", 0)));
            }
            // ResponseParser.parseResponseWithData keeps res_data only as an object.
            return Answer.ok(new JSONObject().put("items", new JSONArray(months.values())));
        });

        server.get("organisation/v1/getorgbalance/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            double balance = 0;
            JSONArray wallets = exchange.store().list("wallets");
            for (int i = 0; i < wallets.length(); i++) {
                // Sums the balance of each wallet whose owner is in the caller's organisation; a
                // wallet whose user_id names no user is skipped, and one without balance adds 0.
                JSONObject owner = exchange.store().find("users", "user_id", wallets.getJSONObject(i).optString("user_id"));
                if (owner != null && owner.optString("org_id").equals(user.optString("org_id")))
                    balance += wallets.getJSONObject(i).optDouble("balance", 0);
            }
            return Answer.ok(new JSONObject().put("balance", String.format(java.util.Locale.ROOT, "%.2f", balance)));
        });
    }

    /**
     * Indexed by month number minus one; these lower-case names are also what the search URL's
     * month filter is given.
     */
    static final String[] MONTHS = {"january", "february", "march", "april", "may", "june", "july", "august",
            "september", "october", "november", "december"};

    /** Entries of a list whose key has the value (all entries when key is null). */
    private static int count(Exchange exchange, String list, String key, String value) {
        // With a null key every entry counts; otherwise value is the receiver of equals and must
        // not be null, and entries lacking the key compare as the empty string.
        JSONArray entries = exchange.store().list(list);
        int count = 0;
        for (int i = 0; i < entries.length(); i++)
            if (key == null || value.equals(entries.optJSONObject(i).optString(key))) count++;
        return count;
    }

    /**
     * By the entries' status ("state" for card loads): those pending on the approver or, without one, those acted on
     * (neither saved nor pending).
     */
    private static int countActed(Exchange exchange, String list, String approverId) {
        int count = 0;
        JSONArray entries = exchange.store().list(list);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // state takes precedence: optString falls back to status only when state is absent.
            // The lower-cased text then sorts three ways, so "Pending Approval" is pending,
            // "Approved" is acted on, and "Saved" or an empty status is neither.
            String status = entry.optString("state", entry.optString("status")).toLowerCase(java.util.Locale.ROOT);
            boolean pending = status.startsWith("pending");
            // With an approver, only pending entries naming that approver count; without one, each
            // acted-on entry of any user counts.
            if (approverId != null ? pending && approverId.equals(entry.optString("approver_id"))
                    : !pending && !status.isEmpty() && !status.equals("saved")) count++;
        }
        return count;
    }

    /** The user's entries of a list whose status is (or, with matching false, is not) the status. */
    private static int countStatus(Exchange exchange, String list, String userId, String status, boolean matching) {
        int count = 0;
        JSONArray entries = exchange.store().list(list);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // The case-insensitive status test is compared with matching, so false counts every
            // entry of the user whose status differs, an empty status included.
            if (userId.equals(entry.optString("user_id")) && status.equalsIgnoreCase(entry.optString("status")) == matching) count++;
        }
        return count;
    }

    /**
     * Returns the stored objects in list order, compared by user_id as text.
     */
    private static java.util.List<JSONObject> mine(Exchange exchange, String list, JSONObject user) {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        JSONArray entries = exchange.store().list(list);
        for (int i = 0; i < entries.length(); i++)
            if (user.optString("user_id").equals(entries.optJSONObject(i).optString("user_id"))) found.add(entries.optJSONObject(i));
        return found;
    }

    /**
     * The signed-in user is in the result too; callers that want only the others skip it by
     * identity or subtract one.
     */
    private static JSONArray orgUsers(Exchange exchange, JSONObject user) {
        JSONArray found = new JSONArray();
        JSONArray users = exchange.store().list("users");
        for (int i = 0; i < users.length(); i++)
            if (user.optString("org_id").equals(users.optJSONObject(i).optString("org_id"))) found.put(users.optJSONObject(i));
        return found;
    }

    private static String name(JSONObject user) {
        // Trimming makes a user with neither name give the empty string, which controlledusers
        // tests to show the contact instead.
        return (user.optString("first_name") + " " + user.optString("last_name")).trim();
    }

    // ----- employees (admin) -----

    private void registerEmployees(StandInServer server) {
        server.get("access/v2/controlledusers/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // Only a user whose has_role flag is true gets the list; others get 400 rather than an
            // empty list.
            if (!user.optBoolean("has_role")) return Answer.error(400, "You do not manage any users");
            JSONArray employees = new JSONArray();
            JSONArray users = orgUsers(exchange, user);
            for (int i = 0; i < users.length(); i++) {
                JSONObject employee = users.getJSONObject(i);
                // Identity comparison works because the session keeps the same object that the
                // users list holds, so the admin leaves themselves out.
                if (employee == user) continue;
                // An invited user who has not registered has no name yet: the list shows the contact.
                String shownName = name(employee).isEmpty() ? employee.optString("email_id", employee.optString("mobile_number")) : name(employee);
                // Each employee is a key/value pair of id and shown name; user_identifier is the
                // employee_code, or the user_id when there is none.
                employees.put(new JSONObject().put("key", employee.getString("user_id")).put("value", shownName)
                        .put("email_id", employee.optString("email_id")).put("mobile_number", employee.optString("mobile_number"))
                        .put("user_identifier", employee.optString("employee_code", employee.getString("user_id"))));
            }
            return Answer.ok(new JSONObject().put("users", employees));
        });

        server.get("access/v2/getorgroles/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // roles comes from optJSONArray, so an organisation without roles gives null, and
            // org.json's put with a null value leaves the key out.
            return Answer.ok(new JSONObject().put("roles", exchange.store().seed().getJSONObject("organisation").optJSONArray("roles")));
        });

        server.post("access/v2/empinvite/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String email = exchange.param("email_id"), mobile = exchange.param("mobile_number");
            // Empty strings count as absent, so at least one non-empty contact is required.
            if ((email == null || email.isEmpty()) && (mobile == null || mobile.isEmpty()))
                return Answer.error(400, "An email or a mobile number is required");
            // Each given contact is looked up without an extension, so a mobile number stored
            // under any extension blocks the invitation, as does the email in any case.
            if ((email != null && !email.isEmpty() && findUser(exchange, email, null) != null)
                    || (mobile != null && !mobile.isEmpty() && findUser(exchange, mobile, null) != null))
                return Answer.error(400, "This user is already registered");
            // nextId shares one counter across prefixes: when the last id given was 4, the user
            // gets user5 and the invitation invite6 in the same call.
            String id = exchange.store().nextId("user");
            // The invited user gets no name or password, is_registered false and auth_mode otp, so
            // fetchauthmode points to OTP and the OTP login answers status 2 until
            // access/v2/register/ completes the account; a null email or mobile is dropped from
            // the object by org.json.
            exchange.store().list("users").put(new JSONObject().put("user_id", id).put("melrodex_id", id)
                    .put("org_id", user.getString("org_id")).put("org_name", user.optString("org_name"))
                    .put("email_id", email == null || email.isEmpty() ? null : email).put("mobile_extension", "+91")
                    .put("mobile_number", mobile == null || mobile.isEmpty() ? null : mobile)
                    .put("role", exchange.param("role")).put("invite_id", exchange.store().nextId("invite"))
                    .put("is_registered", false).put("auth_mode", "otp").put("has_role", false).put("flexi", new JSONArray()));
            return Answer.ok("Invitation sent", null);
        });
    }

    // ----- delegation -----

    /** A delegation as the app reads it, with the other user under "delegator" or "delegated". */
    private static JSONObject shownDelegation(Exchange exchange, JSONObject delegation, String side) throws org.json.JSONException {
        // side names the role the other user plays; that user is looked up by id and nested under
        // the same key, and if no such user exists the getString call on null throws and the
        // request gets 500.
        JSONObject other = exchange.store().find("users", "user_id", delegation.getString(side));
        String today = java.time.LocalDate.now().toString();
        // Dates are yyyy-MM-dd strings, which compare in date order, so from <= today <= to makes
        // the delegation active on both end days too, the same rule that Exchange.user() applies.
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
            // delegation_type delegated lists delegations made to the user, with the delegator
            // shown; any other value lists the user's own, with the delegate shown.
            boolean toMe = "delegated".equals(exchange.param("delegation_type"));
            JSONArray shown = new JSONArray();
            JSONArray delegations = exchange.store().list("delegations");
            for (int i = 0; i < delegations.length(); i++) {
                JSONObject delegation = delegations.getJSONObject(i);
                if (user.getString("user_id").equals(delegation.getString(toMe ? "delegated" : "delegator")))
                    shown.put(shownDelegation(exchange, delegation, toMe ? "delegator" : "delegated"));
            }
            return Answer.ok(new JSONObject().put("delegations", shown));
        });

        // With only delegation_id: revoke it. Otherwise create one (from_date, to_date, delegated, reason, role_type).
        server.post("access/v1/delegate/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray delegations = exchange.store().list("delegations");
            // Without from_date the request revokes; only the delegator can revoke, and removing
            // inside the loop is harmless because the route returns at once.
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
            // The delegate must be an existing user id.
            if (exchange.store().find("users", "user_id", exchange.param("delegated")) == null) return Answer.error(400, "Choose a user to delegate to");
            // yyyy-MM-dd strings compared as text; equal dates pass, giving a one-day delegation,
            // and a missing to_date throws, answered with 500.
            if (exchange.param("to_date").compareTo(exchange.param("from_date")) < 0) return Answer.error(400, "The end date is before the start date");
            delegations.put(new JSONObject().put("id", exchange.store().nextId("dlg")).put("delegator", user.getString("user_id"))
                    .put("delegated", exchange.param("delegated")).put("from", exchange.param("from_date")).put("to", exchange.param("to_date"))
                    .put("reason", exchange.param("reason")).put("role_type", exchange.param("role_type"))
                    .put("created_on", java.time.LocalDate.now().toString()));
            return Answer.ok("Delegation created", null);
        });

        // Users of the organisation whose name contains the typed text (for choosing a delegate).
        server.get("access/v1/fetchusers/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // A missing name gives the empty string, which every name contains, so all other users
            // of the organisation are listed; results are keyed by user_id in one object rather
            // than an array.
            String typed = exchange.param("name") == null ? "" : exchange.param("name").toLowerCase();
            JSONObject details = new JSONObject();
            JSONArray users = orgUsers(exchange, user);
            for (int i = 0; i < users.length(); i++) {
                JSONObject other = users.getJSONObject(i);
                if (other != user && name(other).toLowerCase().contains(typed))
                    details.put(other.getString("user_id"), new JSONObject().put("name", name(other))
                            .put("email_id", other.optString("email_id")).put("mobile_number", other.optString("mobile_number")));
            }
            return Answer.ok(new JSONObject().put("user_details", details));
        });

        server.get("access/v2/delegateroletypes/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            // An organisation without delegation_roles gives an empty array.
            JSONArray types = exchange.store().seed().getJSONObject("organisation").optJSONArray("delegation_roles");
            return Answer.ok(types == null ? new JSONArray() : types);
        });

        server.post("access/v1/siwtchtodelegated/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // The switch is accepted only when the delegation names the caller as delegate,
            // user_id names its delegator, and it is active today. Nothing is kept on the server:
            // later requests act as the delegator through the delegator header that
            // Exchange.user() reads.
            JSONObject delegation = exchange.store().find("delegations", "id", exchange.param("delegation_id"));
            if (delegation == null || !delegation.getString("delegated").equals(user.getString("user_id"))
                    || !delegation.getString("delegator").equals(exchange.param("user_id")))
                return Answer.error(400, "This delegation is not assigned to you");
            // Reuses shownDelegation's enable_switch so the date rule here is the same as in the
            // listing.
            if (!shownDelegation(exchange, delegation, "delegator").getBoolean("enable_switch"))
                return Answer.error(400, "This delegation is not active");
            return Answer.ok("Switched", new JSONObject().put("delegator", exchange.param("user_id")));
        });

        // Answered the same on GET and POST, and it changes nothing here, as the switch lives only
        // in the request header.
        server.route("GET", "access/v1/exitfromdelegated/", exchange -> exchange.user() == null
                ? Answer.error(401, "Please login again.") : Answer.ok("Switched back", null));
        server.post("access/v1/exitfromdelegated/", exchange -> exchange.user() == null
                ? Answer.error(401, "Please login again.") : Answer.ok("Switched back", null));
    }

    // ----- profile: edit, picture, email and mobile -----

    private void registerProfile(StandInServer server) {
        // The profile's own extra fields (resource "user", the seed's "user_fields"); other
        // resources are left to the parts whose forms they are.
        server.get("extrafields/v1/extrafields", exchange -> "user".equals(exchange.param("resource_name"))
                ? Answer.ok(new JSONObject().put("struct_details", exchange.store().list("user_fields"))) : null);

        server.post("access/v1/edituserinfo/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // first_name must be present and not blank; the other listed keys are copied only when
            // sent, so absent ones keep their stored values.
            if (exchange.param("first_name") == null || exchange.param("first_name").trim().isEmpty())
                return Answer.error(400, "First name is required");
            for (String key : new String[]{"first_name", "middle_name", "last_name", "gender", "dob"})
                if (exchange.param(key) != null) user.put(key, exchange.param(key));
            // The extra fields are kept as the text sent, not parsed as JSON.
            if (exchange.param("extra_information_dict") != null) user.put("extra_fields", exchange.param("extra_information_dict"));
            // Answers a copy without secrets, not the stored user.
            return Answer.ok("Profile updated", new JSONObject().put("user_info", shown(user)));
        });

        server.post("access/v1/upload-user-profile-pic/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // remove_profile_pic true clears the URL to the empty string; otherwise a picture part
            // is required. Only a relative path made of the user id and the sent file name is
            // stored, not the picture's bytes.
            if ("true".equals(exchange.param("remove_profile_pic"))) user.put("profile_pic_url", "");
            else {
                Exchange.FilePart picture = exchange.file("profile_pic");
                if (picture == null && !exchange.form().isEmpty()) picture = exchange.file(exchange.form().keySet().iterator().next());
                // A part with no bytes counts as no picture.
                if (picture == null || picture.bytes.length == 0) return Answer.error(400, "No picture was sent");
                user.put("profile_pic_url", "profile-pics/" + user.getString("user_id") + "/" + picture.fileName);
            }
            return Answer.ok("Profile picture updated", new JSONObject().put("profile_pic_url", user.getString("profile_pic_url")));
        });

        server.post("access/v1/sendemailverificationlink/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // An email already marked verified is refused; otherwise one record per call is
            // appended to verification_links, and nothing is sent.
            if (user.optBoolean("is_email_verified")) return Answer.error(400, "Your email is already verified");
            exchange.store().list("verification_links").put(new JSONObject().put("user_id", user.getString("user_id")).put("email_id", user.optString("email_id")));
            return Answer.ok("A verification link was sent to " + user.optString("email_id"), null);
        });

        // OTP to a new mobile number (mobile_number, cc); it is kept on the signed-in user.
        server.get("access/v1/generateotp/", exchange -> {
            // The bank transfer's OTP (otp_type BANK) and the card's OTP (no mobile_number) are MoneyRoutes'.
            if ("BANK".equals(exchange.param("otp_type")) || exchange.param("mobile_number") == null) return null;
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String mobile = exchange.param("mobile_number");
            // Six to fifteen digits only, with no plus sign or spaces; the OTP and the number are
            // both kept so that edituser can check the OTP was sent to the very number being set.
            if (mobile == null || !mobile.matches("[0-9]{6,15}")) return Answer.error(400, "Please enter a valid mobile number");
            String otp = String.format("%06d", random.nextInt(1_000_000));
            user.put("pending_otp", otp).put("pending_mobile", mobile);
            System.out.println("stand-in server: OTP for " + mobile + " is " + otp);
            return Answer.ok("OTP sent", null);
        });

        // Changes the email (with the password) or the mobile number (with the password and the OTP sent to it).
        server.post("access/v2/edituser/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // The password is compared with the stored one as sent, before the field is looked at.
            if (!user.optString("password").equals(exchange.param("password"))) return Answer.error(400, "Incorrect password");
            // field names the parameter that holds the new value: field email_id reads the
            // email_id parameter.
            String field = exchange.param("field"), value = exchange.param(field == null ? "" : field);
            if ("email_id".equals(field)) {
                if (value == null || !value.contains("@")) return Answer.error(400, "Please enter a valid email address");
                // findUser matches emails ignoring case, so an address that differs from one in
                // use only in case, the user's own included, is refused.
                if (findUser(exchange, value, null) != null) return Answer.error(400, "This email is already in use");
                // A new email starts unverified, which lets sendemailverificationlink run again.
                user.put("email_id", value).put("is_email_verified", false);
            } else if ("mobile_number".equals(field)) {
                // Both the number and the OTP must match what generateotp stored; the OTP is
                // removed on success so it works once, while pending_mobile stays.
                if (!value.equals(user.optString("pending_mobile")) || !user.optString("pending_otp").equals(exchange.param("otp")))
                    return Answer.error(400, "Incorrect OTP");
                user.put("mobile_number", value).remove("pending_otp");
                if (exchange.param("mobile_extension") != null) user.put("mobile_extension", exchange.param("mobile_extension"));
            } else return Answer.error(400, "This field can't be changed");
            return Answer.ok("Updated", new JSONObject().put("user_info", shown(user)));
        });

        // An admin's view of one of the users they manage.
        server.get("access/v2/controlleduserinfo/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject employee = exchange.store().find("users", "user_id", exchange.param("user_id"));
            // Only an admin of the same organisation may look; the other cases share one 400, so
            // the answer doesn't tell a missing user from one of another organisation.
            if (!user.optBoolean("has_role") || employee == null || !employee.optString("org_id").equals(user.optString("org_id")))
                return Answer.error(400, "No such user");
            return Answer.ok(withRoles(exchange, shown(employee)));
        });

        server.get("messagecontroller/v1/getcontrolmessages/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray messages = new JSONArray();
            JSONArray alerts = exchange.store().list("alerts");
            // Alerts are picked by organisation, not by user; count is the number of alerts
            // returned.
            for (int i = 0; i < alerts.length(); i++)
                if (user.optString("org_id").equals(alerts.getJSONObject(i).optString("org_id"))) messages.put(alerts.getJSONObject(i));
            return Answer.ok(new JSONObject().put("count", messages.length()).put("msgs", messages));
        });
    }

    // ----- KYC -----

    private void registerKyc(StandInServer server) {
        server.post("access/v1/min_kyc/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String type = exchange.param("kyc_type"), detail = exchange.param("kyc_detail");
            // Both kyc_type and a non-blank kyc_detail are needed; a PAN, with the type matched
            // ignoring case, must be five capitals, four digits and one capital, as in ABCDE1234F.
            if (type == null || detail == null || detail.trim().isEmpty()) return Answer.error(400, "The document type and number are required");
            if ("PAN".equalsIgnoreCase(type) && !detail.matches("[A-Z]{5}[0-9]{4}[A-Z]")) return Answer.error(400, "Invalid PAN");
            // min_kyc is stored as JSON text inside the user, not as a nested object.
            user.put("min_kyc", new JSONObject().put("kyc_type", type).put("kyc_details", detail).toString());
            return Answer.ok("Minimum KYC submitted", null);
        });

        server.get("access/v1/user-additional-details/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // force_kyc is false for a user without the key.
            return Answer.ok(new JSONObject().put("full_kyc_banner", new JSONObject().put("force_kyc", user.optBoolean("force_kyc"))));
        });

        // An admin sends the user_id of a user of the organisation: the call is that user's.
        server.post("access/v1/video-kyc/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // With user_id the call is made for another user, which only an admin of the same
            // organisation may do; the redirect then points at that user's page on this server.
            if (exchange.param("user_id") != null) {
                JSONObject employee = exchange.store().find("users", "user_id", exchange.param("user_id"));
                if (!user.optBoolean("has_role") || employee == null || !employee.optString("org_id").equals(user.optString("org_id")))
                    return Answer.error(400, "No such user");
                user = employee;
            }
            return Answer.ok(new JSONObject().put("redirect_url", server.baseUrl() + "video-kyc/" + user.getString("user_id") + "/"));
        });

        // The KYC documents: the file part ("poa", "poi", or the side named by the admin's upload
        // for the user of its melrodex_id) and its document type are kept on the user, as the
        // document screens read them (poi_img, poa_img, photo_img, kyc_doc_type), its bytes in
        // "kyc_files" (served at kyc-docs/); with both an ID and an address proof the KYC waits
        // for review (status "1").
        for (String path : new String[]{"access/v1/kycadmin/", "access/v1/uploadkyc/"}) {
            server.post(path, exchange -> {
                JSONObject user = exchange.user();
                if (user == null) return Answer.error(401, "Please login again.");
                // melrodex_id switches the target to the user with that id; an unknown id leaves
                // user null and gets 400.
                if (exchange.param("melrodex_id") != null) user = exchange.store().find("users", "melrodex_id", exchange.param("melrodex_id"));
                if (user == null) return Answer.error(400, "No such user");
                JSONObject documents = user.optJSONObject("kyc_documents");
                if (documents == null) user.put("kyc_documents", documents = new JSONObject());
                int added = 0;
                // Each of the five part names is taken when present and non-empty; a part is kept
                // under id/side/file name, so sending the same file name again replaces its bytes
                // instead of adding a record.
                for (String side : new String[]{"poa", "poi", "photo", "front", "back"}) {
                    Exchange.FilePart part = exchange.file(side);
                    if (part == null || part.bytes.length == 0) continue;
                    String kyc = user.getString("user_id") + "/" + side + "/" + part.fileName;
                    JSONObject kept = exchange.store().find("kyc_files", "path", kyc);
                    if (kept == null) exchange.store().list("kyc_files").put(kept = new JSONObject().put("path", kyc));
                    kept.put("data", Base64.getEncoder().encodeToString(part.bytes));
                    documents.put(side, new JSONObject().put("file", part.fileName)
                            .put("doc_type", exchange.param(side + "_doc_type")));
                    // The image URL carries this server's base URL, so it works only while the
                    // same port runs.
                    user.put(side + "_img", server.baseUrl() + "kyc-docs/" + kyc);
                    JSONObject types = user.optJSONObject("kyc_doc_type");
                    if (types == null) user.put("kyc_doc_type", types = new JSONObject());
                    // Types are keyed by the side in upper case, such as POI, and only when the
                    // matching side_doc_type parameter was sent.
                    if (exchange.param(side + "_doc_type") != null) types.put(side.toUpperCase(), exchange.param(side + "_doc_type"));
                    added++;
                }
                if (added == 0) return Answer.error(400, "No document was sent");
                // The two proofs may come in separate uploads, since kyc_documents keeps earlier
                // sides; status 1 is set once both exist.
                if (documents.has("poi") && documents.has("poa")) user.put("kyc_status", "1");
                return Answer.ok("Documents uploaded", null);
            });
        }
        // Served without a session check; the content type is guessed from the file name, so
        // scan.png goes out as image/png and a name with no known extension as
        // application/octet-stream.
        server.get("kyc-docs/{id}/{side}/{name}", exchange -> {
            JSONObject file = exchange.store().find("kyc_files", "path", exchange.path("id") + "/" + exchange.path("side") + "/" + exchange.path("name"));
            if (file == null) return Answer.error(404, "Document not found");
            String type = java.net.URLConnection.guessContentTypeFromName(exchange.path("name"));
            return Answer.file(Base64.getDecoder().decode(file.getString("data")), type == null ? "application/octet-stream" : type);
        });
    }

    // ----- registration of an invited user, enterprise sign-in, push registration -----

    private void registerRegistration(StandInServer server) {
        server.post("access/v1/verifyotp/", exchange -> {
            // The user_id parameter carries the invite_id here, and the OTP compared is the
            // pending_otp that sendotp put on the invited user; success removes it and sets
            // otp_verified, which register requires.
            JSONObject user = exchange.store().find("users", "invite_id", exchange.param("user_id"));
            if (user == null) return Answer.error(400, "No such invitation");
            if (!user.optString("pending_otp").equals(exchange.param("otp"))) return Answer.error(400, "Incorrect OTP");
            user.remove("pending_otp");
            user.put("otp_verified", true);
            return Answer.ok("OTP verified", null);
        });

        server.post("access/v2/register/", exchange -> {
            JSONObject user = exchange.store().find("users", "invite_id", exchange.param("invite_id"));
            // The invitation must be OTP-verified and the org_id sent must be the user's own.
            if (user == null || !user.optBoolean("otp_verified") || !user.optString("org_id").equals(exchange.param("org_id")))
                return Answer.error(400, "No such invitation");
            if (exchange.param("first_name") == null || exchange.param("first_name").trim().isEmpty()) return Answer.error(400, "First name is required");
            String password = exchange.param("user_password");
            // At least four characters; it is stored as sent, which is what the password login
            // compares against after decrypting.
            if (password == null || password.length() < 4) return Answer.error(400, "The password must be at least 4 characters");
            // Each listed key is put as sent; one that wasn't sent is null, which org.json's put
            // removes, so earlier values of those keys are dropped.
            for (String key : new String[]{"title", "first_name", "middle_name", "last_name", "gender", "dob"}) user.put(key, exchange.param(key));
            // auth_mode password makes fetchauthmode answer status 0 from now on, and
            // is_registered true lets the OTP login open a session instead of answering status 2.
            user.put("password", password).put("auth_mode", "password").put("is_registered", true).put("is_tnc_accepted", false)
                    .put("date_registered", java.time.LocalDate.now().toString());
            return Answer.ok("Registered", null);
        });

        // The company's single sign-on: its sign-in page (standing for the company's identity
        // provider) takes a user of the organisation by email and password and sends the app its
        // session as the link melrodex://sso/login?cid=..&token=.., the cid without the
        // non-alphanumeric characters of the user's id (the form the app's link pattern reads).
        server.get("access/v2/sso/", exchange -> {
            JSONObject organisation = exchange.store().seed().getJSONObject("organisation");
            String domain = exchange.param("domain");
            // The domain is matched ignoring case against the organisation's sso_domain.
            if (domain == null || !domain.equalsIgnoreCase(organisation.optString("sso_domain")))
                return Answer.error(400, "This company does not use single sign-on");
            // Sent as raw JSON text, without the res_code envelope; Answer.raw types it
            // application/json because it starts with a brace.
            return Answer.raw(200, new JSONObject().put("redirect_url", server.baseUrl() + "access/v2/sso/login/?domain=" + domain).toString());
        });

        server.get("access/v2/sso/login/", exchange -> {
            JSONObject organisation = exchange.store().seed().getJSONObject("organisation");
            // The page's form posts back to this same path, with the domain in a hidden field.
            if (!organisation.optString("sso_domain").equalsIgnoreCase(exchange.param("domain"))) return Answer.error(400, "Unknown company");
            return Answer.raw(200, "<html><body><h1>" + organisation.getString("org_name") + "</h1>"
                    + "<form method=\"post\"><input type=\"hidden\" name=\"domain\" value=\"" + organisation.getString("sso_domain") + "\">"
                    + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>");
        });

        server.post("access/v2/sso/login/", exchange -> {
            JSONObject organisation = exchange.store().seed().getJSONObject("organisation");
            if (!organisation.optString("sso_domain").equalsIgnoreCase(exchange.param("domain"))) return Answer.error(400, "Unknown company");
            JSONObject user = findUser(exchange, exchange.param("email"), null);
            // The email must belong to a user of this organisation, and the password is compared
            // as typed, not encrypted.
            if (user == null || !user.optString("org_id").equals(organisation.getString("org_id"))
                    || !user.optString("password").equals(exchange.param("password")))
                return Answer.error(400, "Incorrect email or password");
            String[] session = exchange.store().signIn(user);
            // A 302 with an empty body and the app's link in Location; linkCid strips
            // non-alphanumerics, so a user id u_12 travels as u12, which Store.user() accepts as
            // well as the full id.
            return Answer.raw(302, "").header("Location", "melrodex://sso/login?cid=" + Store.linkCid(session[0]) + "&token=" + session[1]);
        });

        server.get("access/v1/mobile_token_gen/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // Each call opens another session for the same user and answers only its token;
            // earlier sessions stay open.
            return Answer.ok(new JSONObject().put("persistent_token", exchange.store().signIn(user)[1]));
        });

        server.post("push/v1/configurepush/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // Each call appends a record, so a push id sent twice is kept twice.
            exchange.store().list("push_tokens").put(new JSONObject().put("user_id", user.getString("user_id")).put("push_id", exchange.param("push_id")));
            return Answer.ok("Registered", null);
        });
    }

    // ----- a card's PIN: start (OTP to the user), the OTP, the new PIN (encrypted with the key the OTP step hands out) -----

    private void registerCardPin(StandInServer server) {
        server.post("card/v1/pin/init/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONObject card = exchange.store().find("cards", "card_id", exchange.param("card_id"));
            // Only the card's owner may start; the token answered is what the next two steps find
            // the card by.
            if (card == null || !card.optString("user_id").equals(user.getString("user_id"))) return Answer.error(400, "No such card");
            return Answer.ok("OTP sent", new JSONObject().put("otp_request_token", newPinOtp(exchange, card)));
        });

        server.post("card/v1/pin/otp/resend/", exchange -> {
            // Resend finds the card by its current token and makes a new OTP and token, so the
            // earlier token stops matching.
            JSONObject card = exchange.store().find("cards", "pin_otp_token", exchange.param("otp_request_token"));
            if (card == null) return Answer.error(400, "Please start again");
            return Answer.ok("OTP sent again", new JSONObject().put("otp_request_token", newPinOtp(exchange, card)));
        });

        server.post("card/v1/pin/otp/", exchange -> {
            JSONObject card = exchange.store().find("cards", "pin_otp_token", exchange.param("otp_request_token"));
            if (card == null) return Answer.error(400, "Please start again");
            // A correct OTP swaps the OTP token for pin_set_token and hands out the same RSA
            // public key as fetchauthmode; the set step needs that token, so it can't be reached
            // without the OTP.
            if (!card.optString("pin_otp").equals(exchange.param("otp"))) return Answer.error(400, "Incorrect OTP");
            card.remove("pin_otp");
            card.remove("pin_otp_token");
            card.put("pin_set_token", UUID.randomUUID().toString());
            return Answer.ok(new JSONObject().put("pin_set_token", card.getString("pin_set_token"))
                    .put("public_encryption_key_der", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        });

        server.post("card/v1/pin/set/", exchange -> {
            JSONObject card = exchange.store().find("cards", "pin_set_token", exchange.param("pin_set_token"));
            if (card == null) return Answer.error(400, "Please start again");
            String pin;
            try {
                // Unlike the password, which uses PKCS#1 v1.5 padding, the PIN is decrypted with
                // OAEP padding over SHA-256; the MIME decoder lets the Base64 text carry line
                // breaks.
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
                cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                pin = new String(cipher.doFinal(Base64.getMimeDecoder().decode(exchange.param("pin"))), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return Answer.error(400, "The PIN could not be read");
            }
            // Exactly four digits pass; the PIN itself is not stored, only pin_set, and removing
            // pin_set_token ends the flow so the token works once.
            if (!pin.matches("[0-9]{4}")) return Answer.error(400, "The PIN must be 4 digits");
            card.remove("pin_set_token");
            card.put("pin_set", true);
            return Answer.ok("PIN set", null);
        });
    }

    /** A new OTP for the card's PIN change, printed as the SMS would carry it; gives its token. */
    private String newPinOtp(Exchange exchange, JSONObject card) throws org.json.JSONException {
        // Both values replace any earlier ones on the card; the token is a UUID without hyphens,
        // 32 hex characters.
        String otp = String.format("%06d", random.nextInt(1_000_000));
        String token = UUID.randomUUID().toString().replace("-", "");
        card.put("pin_otp", otp).put("pin_otp_token", token);
        System.out.println("stand-in server: card PIN OTP is " + otp);
        return token;
    }

    // ----- terms, feedback, password -----

    private void registerAccount(StandInServer server) {
        server.get("access/v1/log_tnc_acceptance/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            // A GET that changes state: any signed-in call marks the terms accepted.
            user.put("is_tnc_accepted", true);
            return Answer.ok("Accepted", null);
        });

        server.post("access/v1/user-feedback/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String rating = exchange.param("rating");
            // A rating that isn't a whole number makes parseInt throw, which the server answers
            // with 500; 0 or 6 get 400.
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
            // With passwd the change needs the current password and no OTP; without it, an OTP is
            // required instead.
            if (exchange.param("passwd") != null && !exchange.param("passwd").equals(user.optString("password")))
                return Answer.error(400, "The current password is wrong");
            // The OTP of the sign-in just made, or the one that generateotp (MoneyRoutes) sent.
            String otp = exchange.param("otp");
            // && binds tighter than ||, so the OTP is refused when it is missing or matches
            // neither the one kept from the OTP sign-in nor the bank OTP; both are cleared after a
            // passing OTP.
            if (exchange.param("passwd") == null && (otp == null || !otp.equals(user.opt("set_password_otp")) && !otp.equals(user.opt("pending_bank_otp"))))
                return Answer.error(400, "Incorrect OTP");
            if (exchange.param("passwd") == null) {
                user.remove("set_password_otp");
                user.remove("pending_bank_otp");
            }
            user.put("password", newPassword);
            return Answer.ok("Password set", null);
        });
    }

    // ----- a trip's flight preferences (SavePreferenceActivity) -----

    /**
     * The flight options that the travel app saved for a trip under a preference id (store list
     * "flight_preferences": pref_id, adult, search_details, fpref_details). Each leg keeps its
     * live fare and seats left, which the latest price and the availability are computed from.
     */
    private void registerFlightPreferences(StandInServer server) {
        server.get("trf/v1/preference/", exchange -> {
            // flightPreference gives null both without a session and for an unknown id, and the
            // route tells them apart by calling exchange.user() again.
            JSONObject preference = flightPreference(exchange, exchange.param("preference_id"));
            if (preference == null) return exchange.user() == null ? Answer.error(401, "Please login again.") : Answer.error(400, "No flight preferences found");
            // The answer is a copy parsed from the record's text, so os and rs go into the answer
            // only; a direction with no bookable option gives null, which org.json's put leaves
            // out, so with the default search rs is absent.
            return Answer.ok(new JSONObject(preference.toString()).put("os", lowestFare(preference, "ONWARD_FLIGHT"))
                    .put("rs", lowestFare(preference, "RETURN_FLIGHT")));
        });

        server.get("travel/v1/updated_price/", exchange -> {
            JSONObject preference = flightPreference(exchange, exchange.param("preference_id"));
            if (preference == null) return exchange.user() == null ? Answer.error(401, "Please login again.") : Answer.error(400, "No flight preferences found");
            JSONArray prices = new JSONArray();
            // One entry per option in the record's order; an option with too few seats is
            // unavailable and its updated_price is "-1".
            for (JSONObject option : items(preference.getJSONArray("fpref_details"))) {
                int price = livePrice(option, preference.getInt("adult"));
                prices.put(new JSONObject().put("fpref_id", option.getString("fpref_id")).put("is_available", price >= 0)
                        .put("latest_flight_details", new JSONObject().put("updated_price", String.valueOf(price))));
            }
            return Answer.ok(prices);
        });

        // selection_details: {"selected_fpref_ids": [...], "pref_id", "trv_id"}; one choice per direction
        server.put("trf/v1/preference/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            if (exchange.param("selection_details") == null) return Answer.error(400, "Pick a flight preference");
            // selection_details arrives as JSON text; an option counts as picked when its id
            // appears quoted in the text of selected_fpref_ids, so FP-101 matches ["FP-101"] but
            // not ["FP-1010"].
            JSONObject selection = new JSONObject(exchange.param("selection_details"));
            JSONObject preference = flightPreference(exchange, selection.optString("pref_id"));
            if (preference == null) return Answer.error(400, "No flight preferences found");
            String picked = selection.getJSONArray("selected_fpref_ids").toString();
            java.util.Set<String> types = new java.util.HashSet<>();
            for (JSONObject option : items(preference.getJSONArray("fpref_details"))) {
                if (!picked.contains("\"" + option.getString("fpref_id") + "\"")) continue;
                // A picked option that can no longer be booked rejects the whole choice before
                // anything changes.
                if (livePrice(option, preference.getInt("adult")) < 0) return Answer.error(400, "The selected flight is no longer available");
                types.add(option.getString("fpref_type"));
            }
            if (types.isEmpty()) return Answer.error(400, "Pick a flight preference");
            // In each direction that got a pick, the picked options are marked selected and the
            // others cleared; a direction without a pick keeps its earlier choice.
            for (JSONObject option : items(preference.getJSONArray("fpref_details"))) {
                if (types.contains(option.getString("fpref_type")))
                    option.put("is_selected", picked.contains("\"" + option.getString("fpref_id") + "\""));
            }
            if (selection.has("trv_id")) preference.put("trv_id", selection.getString("trv_id"));
            return Answer.ok("Flight preference saved", new JSONObject().put("pref_id", preference.getString("pref_id")));
        });
    }

    /**
     * The preference set of that id, to a signed-in user. The seed holds one that the travel app saved,
     * FPREF-100; each other search id that the travel app hands back (FPREF-101, ...) is kept on first
     * use as a record of its own, with the same flight options, so that a choice saved on one is not seen on another.
     */
    private static JSONObject flightPreference(Exchange exchange, String id) throws org.json.JSONException {
        // The FPREF-100 record is put into an empty list before the session check, so it exists
        // from the first call on.
        JSONArray list = exchange.store().list("flight_preferences");
        if (list.length() == 0) list.put(flightSearch("FPREF-100"));
        if (exchange.user() == null) return null;
        for (JSONObject preference : items(list)) if (preference.getString("pref_id").equals(id)) return preference;
        // An id not yet stored is made when it is FPREF- followed by digits, as FPREF-101, and
        // kept in the list; any other id, or null, gives null.
        if (id == null || !id.matches("FPREF-\\d+")) return null;
        JSONObject search = flightSearch(id);
        list.put(search);
        return search;
    }

    /** A search of the travel app under that id: one adult, Mumbai to New Delhi on 2028-01-20, IndiGo and Air India. */
    private static JSONObject flightSearch(String id) throws org.json.JSONException {
        JSONObject airports = new JSONObject().put("BOM", new JSONObject().put("city_name", "Mumbai").put("name", "Chhatrapati Shivaji"))
                .put("DEL", new JSONObject().put("city_name", "New Delhi").put("name", "Indira Gandhi"));
        JSONObject airlines = new JSONObject().put("6E", new JSONObject().put("name", "IndiGo")).put("AI", new JSONObject().put("name", "Air India"));
        JSONObject search = new JSONObject().put("airports", airports).put("airlines", airlines);
        // adult 1 is the traveller count that livePrice multiplies the live fares by; the empty
        // return_date makes the search one-way, and both options are onward.
        return new JSONObject().put("pref_id", id).put("adult", 1)
                .put("search_details", new JSONObject().put("depart_date", "2028-01-20").put("return_date", ""))
                .put("fpref_details", new JSONArray()
                        .put(flightOption("FP-101", 1, "6E", "6E 2134", "06:00", "08:10", 5400, 5650, search))
                        .put(flightOption("FP-102", 2, "AI", "AI 865", "09:00", "11:15", 6100, 6100, search)));
    }

    /** An onward option of one leg on 2028-01-20, saved at savedFare, now at liveFare with 9 seats left. */
    private static JSONObject flightOption(String id, int number, String airline, String flight, String departs, String arrives,
                                           int savedFare, int liveFare, JSONObject search) throws org.json.JSONException {
        String day = "2028-01-20T";
        JSONObject leg = new JSONObject().put("airline", airline).put("flight_no", flight).put("from", "BOM").put("to", "DEL")
                .put("departure_time", day + departs + ":00").put("arrival_time", day + arrives + ":00").put("live_fare", liveFare).put("seats_left", 9);
        // The saved fare splits into a base of 85 percent, rounded down by integer division, and
        // tax as the rest, so the parts add up: 5400 gives base 4590 and tax 810, 6100 gives 5185
        // and 915.
        JSONObject fare = new JSONObject().put("total_price", String.valueOf(savedFare)).put("adult_base_price", String.valueOf(savedFare * 85 / 100))
                .put("total_tax", String.valueOf(savedFare - savedFare * 85 / 100)).put("fare_type", "R").put("is_selected", "1");
        return new JSONObject().put("fpref_id", id).put("fpref_type", "ONWARD_FLIGHT").put("fpref_number", String.valueOf(number))
                .put("is_selected", false).put("prev_approved_fpref", false).put("fpref_detail", new JSONObject()
                        .put("departure_time", leg.getString("departure_time")).put("arrival_time", leg.getString("arrival_time"))
                        .put("flights", new JSONArray().put(leg)).put("search", search).put("reg_fare", new JSONArray().put(fare)));
    }

    /** The option's fare now for the travellers (its legs' live fares), or -1 when a leg has too few seats left. */
    private static int livePrice(JSONObject option, int adults) throws org.json.JSONException {
        int price = 0;
        for (JSONObject leg : items(option.getJSONObject("fpref_detail").getJSONArray("flights"))) {
            // A leg with fewer seats than travellers makes the whole option unavailable (9 seats
            // and 10 adults give -1); otherwise each leg adds its live fare times the travellers,
            // so one adult on the single 5650 leg gives 5650.
            if (leg.getInt("seats_left") < adults) return -1;
            price += leg.getInt("live_fare") * adults;
        }
        return price;
    }

    /** The note on the lowest fare now among the options of a direction, or null when none is available. */
    private static String lowestFare(JSONObject preference, String type) throws org.json.JSONException {
        int lowest = -1;
        for (JSONObject option : items(preference.getJSONArray("fpref_details"))) {
            // Options of the other direction count as -1 and are passed over; for the default
            // search the onward options give 5650 and 6100, so the note reads Lowest fare now: ₹
            // 5650.
            int price = type.equals(option.getString("fpref_type")) ? livePrice(option, preference.getInt("adult")) : -1;
            if (price >= 0 && (lowest < 0 || price < lowest)) lowest = price;
        }
        return lowest < 0 ? null : "Lowest fare now: \u20b9 " + lowest;
    }

    /** The user whose email, or mobile number with that extension, is the login id; or null. */
    // ----- the pages that the app's web views and the browser load: help, terms, video KYC -----

    private void registerPages(StandInServer server) {
        // Help (SmsConstants.freshbotUrl, the drawer's Help): whom to ask, the organisation's admins;
        // the app calls window.initate(id, email, mobile, first name, last name) when it has loaded.
        server.get("freshbot.html", exchange -> {
            JSONObject organisation = exchange.store().seed().getJSONObject("organisation");
            StringBuilder admins = new StringBuilder();
            JSONArray users = exchange.store().list("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                // Lists each user of the organisation who has a role, escaped for HTML; the page's
                // script only defines window.initate for the app to call.
                if (user.optBoolean("has_role") && organisation.getString("org_id").equals(user.optString("org_id")))
                    admins.append("<li>").append(html(name(user) + " <" + user.optString("email_id") + ">")).append("</li>");
            }
            return Answer.raw(200, "<html><body><h1>Help and support</h1><p id=\"user\"></p><p>Ask an admin of "
                    + html(organisation.getString("org_name")) + ":</p><ul>" + admins + "</ul><script>window.initate = function (id, email, mobile, first, last) {"
                    + " document.getElementById('user').textContent = 'Hello ' + first + ' ' + last + ' (' + email + ')'; };</script></body></html>");
        });

        // The terms (the user info's tnc_url), as text: TnCActivity shows them until "I accept".
        server.get("tnc/", exchange -> Answer.raw(200, exchange.store().seed().getJSONObject("organisation").getString("terms")));

        // The video KYC (access/v1/video-kyc/'s redirect_url): the user's call page, whose form
        // sends the outcome; the user's kyc_status becomes the one sent.
        server.get("video-kyc/{id}/", exchange -> {
            // Any existing user id gets a page, with no session check; the form offers statuses 1,
            // 0 and 2.
            JSONObject user = exchange.store().find("users", "user_id", exchange.path("id"));
            if (user == null) return Answer.error(404, "No such video KYC");
            return Answer.raw(200, "<html><body><h1>Video KYC</h1><p>" + html(name(user)) + "</p><form method=\"post\"><select name=\"kyc_status\">"
                    + "<option value=\"1\">Done, to be reviewed</option><option value=\"0\">Verified</option><option value=\"2\">Failed</option>"
                    + "</select><button>Send</button></form></body></html>");
        });
        server.post("video-kyc/{id}/", exchange -> {
            JSONObject user = exchange.store().find("users", "user_id", exchange.path("id"));
            if (user == null) return Answer.error(404, "No such video KYC");
            String status = exchange.param("kyc_status");
            // Any single digit 0 to 4 is accepted, more than the page offers, and becomes the
            // user's kyc_status.
            if (status == null || !status.matches("[0-4]")) return Answer.error(400, "Unknown KYC status");
            user.put("kyc_status", status);
            return Answer.raw(200, "<html><body><p>Video KYC sent</p></body></html>");
        });
    }

    private static String html(String text) {
        // & is replaced first so that the entities made by the later replacements aren't escaped
        // again: a<b becomes a&lt;b, not a&amp;lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Users are tried in list order; an email matches ignoring case, a mobile number exactly, and
     * with a null extension a number matches under any extension.
     */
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
        // PKCS#1 v1.5 padding with this run's private key; bad Base64, a wrong key and bad padding
        // all give null, and String.equals(null) is false, so the caller reads that as a wrong
        // password.
        if (encrypted == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The user's roles ("role_types": the role given at the invitation, else Admin for a user with
     * a role and Employee for the others) and approvers ("superiors": the other users of the
     * organisation who have a role).
     */
    private static JSONObject withRoles(Exchange exchange, JSONObject shown) throws org.json.JSONException {
        // The role given at the invitation wins; a user without one is Admin when has_role is true
        // and Employee otherwise. Superiors are the organisation's other users with a role, each
        // labelled Approver; the object passed in is changed and returned.
        String role = shown.optString("role", shown.optBoolean("has_role") ? "Admin" : "Employee");
        JSONArray superiors = new JSONArray();
        JSONArray users = orgUsers(exchange, shown);
        for (int i = 0; i < users.length(); i++) {
            JSONObject other = users.getJSONObject(i);
            if (other.optBoolean("has_role") && !other.optString("user_id").equals(shown.optString("user_id")))
                superiors.put(new JSONObject().put("name", name(other)).put("role_type", "Approver"));
        }
        return shown.put("role_types", new JSONArray().put(new JSONObject().put("name", role))).put("superiors", superiors);
    }

    /** The user as the app is shown it: without the password and the pending OTP. */
    private static JSONObject shown(JSONObject user) throws org.json.JSONException {
        JSONObject shown = new JSONObject();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The copy also leaves out auth_mode and set_password_otp besides the two named above,
            // and keeps the other keys with their values.
            if (!key.equals("password") && !key.equals("pending_otp") && !key.equals("auth_mode") && !key.equals("set_password_otp")) shown.put(key, user.get(key));
        }
        return shown;
    }
}
