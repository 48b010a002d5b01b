/*
 * Turns budget-related JSON responses into Budget and TransactionWithBudget models.
 * parseBudgetTransactions reads a map from transaction id to an array of budgets and builds one
 * TransactionWithBudget per id. It fills the descriptive fields through applyTransactionEntity and
 * the budget list through parseBudgets and parseBudget. Each step swallows JSONException and keeps
 * what it built so far, so malformed input yields partial or empty results instead of an
 * exception. parseErrorType stands apart and pulls only the error_type field.
 */
package api.parser;

import com.melrodex.models.Budget;
import com.melrodex.models.TransactionWithBudget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.melrodex.utils.MelrodexUtils.jsonKeys;
import static com.melrodex.utils.MelrodexUtils.jsonLongOrZero;
import static com.melrodex.utils.MelrodexUtils.jsonStringOrNull;

public class BudgetParser {

    /**
     * Parses the whole response again on every call and walks entity_allocation_map, then
     * entity_details, then the object keyed by entityId. If any level is missing, the
     * JSONException is swallowed and the transaction keeps those fields unset.
     */
    private static void applyTransactionEntity(TransactionWithBudget transaction, String entityId, String data) {
        try {
            final JSONObject jsonObject = new JSONObject(data)
                    .getJSONObject("entity_allocation_map")
                    .getJSONObject("entity_details")
                    .getJSONObject(entityId);
            transaction.setTransactionName(jsonStringOrNull(jsonObject, "merchant_name"));
            transaction.setTransactionDate(jsonStringOrNull(jsonObject, "entity_date"));
            transaction.setTransactionId(jsonStringOrNull(jsonObject, "entity_id"));
            transaction.setTransactionAmount(jsonStringOrNull(jsonObject, "approved_amount"));
        } catch (JSONException ignored) {}
    }

    private static Budget parseBudget(JSONObject jsonBudget) {
        final Budget budget = new Budget();
        budget.setBudgetName(jsonStringOrNull(jsonBudget, "budget_name"));
        budget.setAllocationName(jsonStringOrNull(jsonBudget, "allocation_name"));
        budget.setTimestamp(jsonStringOrNull(jsonBudget, "timestamp"));
        budget.setId(jsonStringOrNull(jsonBudget, "id"));
        budget.setBalanceAmount(jsonLongOrZero(jsonBudget, "balance_amount"));
        budget.setAllocationAmount(jsonLongOrZero(jsonBudget, "allocation_amount"));
        return budget;
    }

    private static List<Budget> parseBudgets(JSONArray budgets) {
        final List<Budget> userBudgets = new ArrayList<>();
        try {
            // A non-object element throws out of the loop, so the returned list holds only the
            // budgets before it.
            for (int i = 0; i < budgets.length(); i++) {
                userBudgets.add(parseBudget(budgets.getJSONObject(i)));
            }
        } catch (JSONException ignored) {}
        return userBudgets;
    }

    public static String parseErrorType(String data) {
        // Both a null input and text that is not a JSON object give null instead of throwing.
        if (data == null) {
            return null;
        }
        try {
            final JSONObject jsonObject = new JSONObject(data);
            return jsonStringOrNull(jsonObject, "error_type");
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<TransactionWithBudget> parseBudgetTransactions(String data) {
        final List<TransactionWithBudget> transactions = new ArrayList<>();
        try {
            final JSONObject entityAllocationMapJsonObject = new JSONObject(data)
                    .getJSONObject("entity_allocation_map")
                    .getJSONObject("entity_allocation_map");
            // Keys of the inner map are transaction ids. Each id selects both the entity details
            // and, through getJSONArray, that transaction's budget array. If a value is not an
            // array, the loop stops and the half-built transaction is not added.
            for (String transactionId : jsonKeys(entityAllocationMapJsonObject)) {
                TransactionWithBudget transactionWithBudget = new TransactionWithBudget();
                applyTransactionEntity(transactionWithBudget, transactionId, data);
                transactionWithBudget.setAvailableBudgets(parseBudgets(entityAllocationMapJsonObject.getJSONArray(transactionId)));
                transactions.add(transactionWithBudget);
            }
        } catch (JSONException ignored) {}
        return transactions;
    }
}
