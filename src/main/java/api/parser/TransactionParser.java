/*
 * Maps transaction JSON into TransactionModelNew objects, with parseTransactionObject doing a
 * field-by-field copy of one transaction. parseTransactionString and parseTransactionList wrap it
 * for a single object and for an array. parseTransactionsWithTrips wraps it for lists grouped by
 * trip: it appends a dummy entry for each trip that has no transaction, marks the first entry of
 * each trip run as a separator, and moves trip entries after the others. fillTimeFields derives
 * the timestamp and clock time from the local transaction date once that date is set. Most
 * malformed parts are swallowed, leaving fields unset instead of failing the whole parse.
 */
package api.parser;

import com.melrodex.models.SharedExpenseUserModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.MelrodexUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.melrodex.utils.MelrodexUtils.jsonArrayOrNull;
import static com.melrodex.utils.MelrodexUtils.jsonBooleanOrDefault;
import static com.melrodex.utils.MelrodexUtils.jsonBooleanOrTrue;
import static com.melrodex.utils.MelrodexUtils.jsonIntOrZero;
import static com.melrodex.utils.MelrodexUtils.jsonObjectOrNull;
import static com.melrodex.utils.MelrodexUtils.jsonStringOrNull;

public class TransactionParser {

    /**
     * Used for the user_info array under shared_stats; parseSharedUserList is used for the
     * shared_txn array.
     */
    public static List<SharedExpenseUserModel> parseSharedUsers(JSONArray jsonArray) {
        return SharedExpenseUserModel.getSharedUsersList(jsonArray);
    }

    public static List<SharedExpenseUserModel> parseSharedUserList(JSONArray jsonArray) {
        return SharedExpenseUserModel.getSharedUserslist(jsonArray);
    }

    /**
     * Malformed text gives an empty TransactionModelNew instead of null.
     */
    public static TransactionModelNew parseTransactionString(String data) {
        try {
            return parseTransactionObject(new JSONObject(data));
        } catch (JSONException e) {
            return new TransactionModelNew();
        }
    }

    public static TransactionModelNew parseTransactionObject(JSONObject object) {
        TransactionModelNew transaction = new TransactionModelNew();
        transaction.setRrn(jsonStringOrNull(object, "rrn"));
        transaction.setTxn_id(jsonStringOrNull(object, "txn_id"));
        transaction.setTrip_id(jsonStringOrNull(object, "trip_id"));
        transaction.setMerchant_txn_id(jsonStringOrNull(object, "merchant_txn_id"));
        // At this point extra_field is stored as the JSON text of its array. The later assignment
        // from jsonStringOrNull replaces it whenever the main block below finishes without a
        // JSONException.
        if (object.has("extra_field")) {
            try {
                transaction.setExtra_field(object.getJSONArray("extra_field").toString());
            } catch (JSONException ignored) {}
        }
        JSONObject actor = jsonObjectOrNull(object, "actor");
        if (actor != null) {
            transaction.setAddedBy(jsonStringOrNull(actor, "name"));
            transaction.setAddedById(jsonStringOrNull(actor, "melrodex_id"));
            // melrodex_id is preferred; the plain id is only the fallback when melrodex_id is absent.
            if (transaction.getAddedById() == null) {
                transaction.setAddedById(jsonStringOrNull(actor, "id"));
            }
        }
        final String timezone = jsonStringOrNull(object, "timezone");
        // Only the first space-separated token becomes the zone id, so "UTC +00:00" gives "UTC". A
        // missing timezone gives an empty id, while the raw value, possibly null, is kept as
        // TimeZone.
        transaction.setTimeZoneId(timezone == null ? "" : timezone.split(" ")[0]);
        transaction.setTimeZone(timezone);
        // txn_date is kept twice: as raw UTC text here, and converted to local time for Txn_date,
        // which fillTimeFields parses later.
        transaction.setUtcTransactionDate(jsonStringOrNull(object, "txn_date"));
        transaction.setAttached_on(jsonStringOrNull(object, "attached_on"));
        transaction.setTxn_type_identifier(jsonStringOrNull(object, "txn_type_identifier"));
        transaction.setPre_merchant_balance(jsonStringOrNull(object, "pre_merchant_balance"));
        transaction.setCurrency(jsonStringOrNull(object, "currency"));
        transaction.setCreated_on(MelrodexUtils.utcToLocalDateTime(jsonStringOrNull(object, "created_on")));
        transaction.setTxn_type(jsonStringOrNull(object, "txn_type"));
        transaction.setCurrency_amount(jsonStringOrNull(object, "currency_amount"));
        transaction.setCategory(jsonStringOrNull(object, "category"));
        transaction.setMulti_user(jsonBooleanOrTrue(object, "multi_user"));
        transaction.setCity(jsonStringOrNull(object, "city"));
        transaction.setMerchant_id(jsonStringOrNull(object, "merchant_id"));
        transaction.setImported(jsonStringOrNull(object, "imported"));
        transaction.setApproval_status(jsonStringOrNull(object, "approval_status"));
        transaction.setApproved_date(jsonStringOrNull(object, "approved_date"));
        transaction.setParent_id(jsonStringOrNull(object, "parent_id"));
        transaction.setRemarks(jsonStringOrNull(object, "remarks"));
        transaction.setRemovable(jsonBooleanOrTrue(object, "removable"));
        transaction.setAuth_code(jsonStringOrNull(object, "auth_code"));
        transaction.setUser_name(jsonStringOrNull(object, "user_name"));
        transaction.setTxn_date(MelrodexUtils.utcToLocalDateTime(jsonStringOrNull(object, "txn_date")));
        transaction.setChannel(jsonStringOrNull(object, "channel"));
        transaction.setStatus(jsonStringOrNull(object, "status"));
        // Shared users come from shared_txn when that key exists. Otherwise shared_stats supplies
        // the child transaction count, the shared status and, from its user_info array, the user
        // list.
        if (jsonBooleanOrTrue(object, "multi_user")) {
            final JSONObject sharedStats = jsonObjectOrNull(object, "shared_stats");
            if (object.has("shared_txn")) {
                transaction.setSharedExpenseUserModels(parseSharedUserList(object.optJSONArray("shared_txn")));
            } else if (sharedStats != null) {
                transaction.setSharedUserCount(jsonIntOrZero(sharedStats, "child_txn"));
                transaction.setSharedExpenseSatus(jsonStringOrNull(sharedStats, "status"));
                if (sharedStats.optJSONArray("user_info") != null && object.has("shared_txn")) {
                    transaction.setSharedExpenseUserModels(parseSharedUserList(object.optJSONArray("shared_txn")));
                } else if (sharedStats.optJSONArray("user_info") != null) {
                    transaction.setSharedExpenseUserModels(parseSharedUsers(sharedStats.optJSONArray("user_info")));
                }
            }
        }
        try {
            // wallet holds JSON as text, and the name is read from inside it. Any failure, such as
            // a missing or non-JSON wallet, leaves the wallet name unset; the raw text is still
            // stored below.
            transaction.setWallet_name(new JSONObject(jsonStringOrNull(object, "wallet")).getString("name"));
        } catch (Exception ignored) {}
        try {
            transaction.setDescription(jsonStringOrNull(object, "description"));
            transaction.setEditable(jsonBooleanOrTrue(object, "editable"));
            transaction.setMcc(jsonStringOrNull(object, "mcc"));
            transaction.setSplitable(jsonBooleanOrTrue(object, "splitable"));
            transaction.setStan(jsonStringOrNull(object, "stan"));
            transaction.setUser(jsonStringOrNull(object, "user"));
            transaction.setReport(jsonStringOrNull(object, "report"));
            transaction.setOrg(jsonStringOrNull(object, "org"));
            transaction.setApproved_amount(jsonStringOrNull(object, "approved_amount"));
            // Both the previous approved value and the currency approved amount come from
            // approved_currency_amount.
            transaction.setPreviousApproved(jsonStringOrNull(object, "approved_currency_amount"));
            transaction.setCurrencyApprovedAmount(jsonStringOrNull(object, "approved_currency_amount"));
            transaction.setIs_deleted(jsonStringOrNull(object, "is_deleted"));
            transaction.setCountry(jsonStringOrNull(object, "country"));
            transaction.setLocal_txn_id(jsonStringOrNull(object, "local_txn_id"));
            // bill_urls is stored as the JSON text of its array; when jsonArrayOrNull gives null,
            // the field stays unset.
            if (jsonArrayOrNull(object, "bill_urls") != null) {
                transaction.setBill_urls(jsonArrayOrNull(object, "bill_urls").toString());
            }
            transaction.setWallet(jsonStringOrNull(object, "wallet"));
            transaction.setAmount(jsonStringOrNull(object, "amount"));
            transaction.setPoints(jsonStringOrNull(object, "points"));
            transaction.setPrev_wallet(jsonStringOrNull(object, "prev_wallet"));
            transaction.setUpdated_on(jsonStringOrNull(object, "updated_on"));
            transaction.setCurr_merchant_balance(jsonStringOrNull(object, "curr_merchant_balance"));
            transaction.setPayee_merchant(jsonStringOrNull(object, "payee_merchant"));
            transaction.setAnswers(jsonStringOrNull(object, "answers"));
            transaction.setMultiDayFrom(MelrodexUtils.utcToLocalDateTime(jsonStringOrNull(object, "start_date")));
            transaction.setMultiDayTo(MelrodexUtils.utcToLocalDateTime(jsonStringOrNull(object, "end_date")));
            transaction.setCurrent_balnce(jsonStringOrNull(object, "current_balnce"));
            transaction.setMetadata(jsonStringOrNull(object, "metadata"));
            transaction.setConversionId(jsonStringOrNull(object, "conversion_id"));
            transaction.setActionPos(0);
            transaction.setTrfId(jsonStringOrNull(object, "trf_id"));
            transaction.setTripId(jsonStringOrNull(object, "trip_id"));
            try {
                // policy_json is JSON text keyed by transaction id. When it has this transaction's
                // txn_id, the value under that key becomes the policy error. Parse failures here
                // are swallowed without leaving the outer block.
                final String policyJson = jsonStringOrNull(object, "policy_json");
                if (policyJson != null) {
                    final JSONObject policyJsonObject = new JSONObject(policyJson);
                    for (int i = 0; i < policyJsonObject.length(); i++) {
                        if (policyJsonObject.has(transaction.getTxn_id())) {
                            transaction.setPolicyError(policyJsonObject.getString(transaction.getTxn_id()));
                        }
                    }
                }
            } catch (JSONException ignored) {}
            // The view type is 1 when is_report_txn is present and false, otherwise 0. A true
            // da_txn then overrides it with 2, so is_report_txn false with da_txn true gives 2.
            // getBoolean throws when is_report_txn is neither a boolean nor a "true"/"false"
            // string, which sends control to the catch.
            if (object.has("is_report_txn") && !object.getBoolean("is_report_txn")) {
                transaction.setViewTrype(1);
            } else {
                transaction.setViewTrype(0);
            }
            if (object.has("da_txn") && object.optBoolean("da_txn")) {
                transaction.setViewTrype(2);
            }
            // optBoolean gives false when the value cannot be read as a boolean, so reportTxn
            // defaults to false.
            transaction.setReportTxn(object.has("is_report_txn") ? object.optBoolean("is_report_txn") : false);
            // Must run after Txn_date is set above, because it parses that value.
            fillTimeFields(transaction);
        } catch (JSONException e) {
            // A JSONException in the block above returns early with view type 0 and skips the
            // admin type, extra_field, merge, dispute and smart-scan fields below. Fields set
            // before the throw stay set.
            transaction.setViewTrype(0);
            return transaction;
        }
        try {
            // getBoolean throws when the key is missing or not boolean, so the admin type is only
            // set when txn_type_admin_type holds a boolean.
            transaction.setAdminTypeExpense(object.getBoolean("txn_type_admin_type"));
        } catch (Exception ignored) {}
        transaction.setExtra_field(jsonStringOrNull(object, "extra_field"));
        transaction.setMerged(jsonBooleanOrDefault(object, "is_merged", false));
        transaction.setMergeable(jsonBooleanOrDefault(object, "mergeable", false));
        transaction.setDispute(jsonStringOrNull(object, "dispute"));
        transaction.setSmartScanStatus(jsonStringOrNull(object, "smart_audit_status"));
        return transaction;
    }

    public static ArrayList<TransactionModelNew> parseTransactionList(String data) {
        final ArrayList<TransactionModelNew> transactions = new ArrayList<>();
        try {
            // Malformed text gives an empty list. A non-object element ends the loop and keeps the
            // transactions parsed before it.
            final JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                transactions.add(parseTransactionObject(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        return transactions;
    }

    /**
     * Only the first trips list is read; any further varargs are ignored. The output lists
     * transactions that match no trip first, then the trip-matched ones in array order.
     */
    public static ArrayList<TransactionModelNew> parseTransactionsWithTrips(String data, ArrayList<JSONObject>... trips) {
        final ArrayList<TransactionModelNew> transactions = new ArrayList<>();
        final ArrayList<TransactionModelNew> tripTransactions = new ArrayList<>();
        List<JSONObject> tripDetails = null;
        if (trips != null && trips.length > 0) {
            tripDetails = trips[0];
        }
        try {
            final JSONArray jsonArray = new JSONArray(data);
            // Add a placeholder entry for every trip that has no transaction in the list
            for (int tripIndex = 0; tripDetails != null && tripIndex < tripDetails.size(); tripIndex++) {
                String tripId = null;
                try {
                    // A trip without trip_id leaves tripId null, so it matches nothing and gets a
                    // placeholder. Because JSONObject.put with a null value removes the key, that
                    // placeholder carries only the amount.
                    tripId = tripDetails.get(tripIndex).getString("trip_id");
                } catch (JSONException ignored) {}
                boolean tripRepeated = false;
                for (int j = 0; j < jsonArray.length(); j++) {
                    final String tmpTripId = jsonStringOrNull(jsonArray.getJSONObject(j), "trip_id");
                    if ((tmpTripId != null && tmpTripId.length() != 0) && tmpTripId.equals(tripId)) {
                        tripRepeated = true;
                        break;
                    }
                }
                if (!tripRepeated) {
                    final JSONObject object = new JSONObject();
                    object.put("trip_id", tripId);
                    object.put("amount", "-1000");
                    // Placeholders go to the end of the array, so the next loop parses them after
                    // every real entry.
                    jsonArray.put(object);
                }
            }
            // Holds the trip index of the last matched entry, starting at -1. An entry that
            // matches no trip leaves it unchanged, so that entry does not break a run.
            int previousIndex = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                TransactionModelNew transactionNew = parseTransactionObject(object);
                // A transaction without trip_id gets a null trip id here and matches no trip.
                final String transactionTripId = jsonStringOrNull(object, "trip_id");
                int currentIndex = previousIndex;
                boolean found = false;
                boolean seperator = false;
                int sepPos = 0;
                if (tripDetails != null && transactionNew.getTripId() != null && transactionNew.getTripId().length() > 0) {
                    for (int j = 0; j < tripDetails.size(); j++) {
                        // getString throws when a trip lacks trip_id or url, which ends the whole
                        // loop through the outer catch. Entries handled so far are still returned.
                        final String tripId = tripDetails.get(j).getString("trip_id");
                        String tripUrl = tripDetails.get(j).getString("url");
                        if (tripId.equals(transactionTripId)) {
                            currentIndex = j;
                            // A separator marks the first entry of a run for one trip. For entries
                            // of trips A, A, B, the indices 0, 0, 1 after a starting -1 give
                            // separators true, false, true.
                            seperator = previousIndex != currentIndex;
                            sepPos = j;
                            transactionNew.setTripUrl(tripUrl);
                            found = true;
                            break;
                        }
                    }
                }
                transactionNew.setCellIndexTrype(-1);
                if (seperator) {
                    transactionNew.setCellIndexTrype(0);
                    List<String> tmpTrips = new ArrayList<>();
                    // Counts every entry in the array, this one and any placeholder included,
                    // whose trip_id equals this entry's trip id.
                    for (int j = 0; j < jsonArray.length(); j++) {
                        final JSONObject objTrip = jsonArray.getJSONObject(j);
                        final String tripId = jsonStringOrNull(objTrip, "trip_id");
                        if (transactionNew.getTripId().equals(tripId)) {
                            tmpTrips.add(tripId);
                        }
                    }
                    int tripsCount = tmpTrips.size();
                    // Placeholder entries added above carry the "-1000" amount
                    if (transactionNew.getAmount() == "-1000") {
                        tripsCount = 0;
                        transactionNew.setCellIndexTrype(0);
                        transactionNew.setCountTripsExpense(0);
                        transactionNew.setTxn_id(transactionTripId);
                        transactionNew.setAmount("-1000");
                        transactionNew.setDummyTripCell(true);
                    }
                    transactionNew.setCountTripsExpense(tripsCount);
                }
                if (found) {
                    if (tripDetails != null && tripDetails.size() > 0) {
                        // reported_trip_details is read from the first trip in the list, whichever
                        // trip matched. getJSONArray throws if that array is absent, which ends
                        // the loop.
                        transactionNew.setReported_trip_details(tripDetails.get(0).getJSONArray("reported_trip_details"));
                    }
                    // Trip view types start at 3, above the 0 to 2 set by parseTransactionObject;
                    // the trip at index 1 gives 4.
                    transactionNew.setViewTrype(sepPos + 3);
                    tripTransactions.add(transactionNew);
                } else {
                    transactions.add(transactionNew);
                }
                previousIndex = currentIndex;
            }
        } catch (JSONException ignored) {
        }
        // Runs after the catch as well, so a parse failure still returns everything collected
        // before it.
        transactions.addAll(tripTransactions);
        return transactions;
    }

    public static void fillTimeFields(TransactionModelNew transaction) {
        try {
            // No zone is set on the format, so the timestamp is epoch milliseconds read in the
            // device's default time zone.
            final SimpleDateFormat fmtShort = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String txnDate = transaction.getTxn_date();
            final Date dt = fmtShort.parse(txnDate);
            transaction.setTimestamp(String.valueOf(dt.getTime()));
            // The time is the text after the first space, so a value ending in " 14:05:09" gives
            // "14:05:09". A null or unparsable date leaves both fields unset.
            transaction.setTime(txnDate.split(" ")[1]);
        } catch (Exception ignored) {}
    }
}
