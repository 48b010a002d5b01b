/*
 * Builds a TravelAllowanceRes from a response holding category_map, category_amount and
 * total_amount. parseCategoryMap turns category_map into a lookup from category id to name.
 * parseCategoryAmounts uses that lookup to name each category and formats each of its amount
 * entries. parseTotalAmount builds one extra entry named Total, with one amount per currency key.
 * In both, the formatted entries are split so that at most two go to the first details list and
 * the rest go to the second, and all formatting goes through CurrencyFormatter with the
 * Application passed in.
 */
package api.parser;

import android.app.Application;

import com.melrodex.models.AllowanceCategoryDetails;
import com.melrodex.models.AllowanceDetails;
import com.melrodex.models.TravelAllowanceRes;
import com.melrodex.utils.CurrencyFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.melrodex.utils.MelrodexUtils.jsonArrayOrNull;
import static com.melrodex.utils.MelrodexUtils.jsonDoubleOrZero;
import static com.melrodex.utils.MelrodexUtils.jsonKeys;
import static com.melrodex.utils.MelrodexUtils.jsonObjectOrNull;
import static com.melrodex.utils.MelrodexUtils.jsonStringOrNull;

public class TravelAllowanceParser {

    private static List<AllowanceCategoryDetails> parseCategoryAmounts(JSONObject categoryMap, HashMap<String, String> categories, Application application) throws JSONException {
        List<AllowanceCategoryDetails> categoryDetailsList = new ArrayList<>();
        for (String categoryId : jsonKeys(categoryMap)) {
            AllowanceCategoryDetails travelAllowanceCategoryDetails = new AllowanceCategoryDetails();
            // An id that is missing from the category map gives a null name.
            travelAllowanceCategoryDetails.setCategoryName(categories.get(categoryId));
            List<AllowanceDetails> allowanceDetailsList = new ArrayList<>();
            final JSONArray jsonArray = jsonArrayOrNull(categoryMap, categoryId);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    AllowanceDetails travelAllowanceDetails = new AllowanceDetails();
                    // A non-object element throws JSONException out of this method, so
                    // parseTravelAllowance sets neither the category amounts nor the total.
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // base_amount is read as text and parsed to a double before formatting.
                    // currency_amount is formatted with the entry's own currency code.
                    final String baseAmount = CurrencyFormatter.formatDefaultAmount(application, Double.parseDouble(jsonStringOrNull(jsonObject,"base_amount")));
                    final String currencyAmount = CurrencyFormatter.formatAmountWithCode(application, jsonDoubleOrZero(jsonObject, "currency_amount"), jsonStringOrNull(jsonObject, "currency"));
                    travelAllowanceDetails.setBaseAmount(baseAmount);
                    travelAllowanceDetails.setCurrencyAmount(currencyAmount);
                    allowanceDetailsList.add(travelAllowanceDetails);
                }
            }
            if (!allowanceDetailsList.isEmpty()){
                // At most two entries go to the first list and the rest go to the second, so 5
                // entries give indices 0 to 1 and 2 to 4. An empty list sets neither. Both are
                // subList views of the same list.
                if (allowanceDetailsList.size() <= 2) {
                    travelAllowanceCategoryDetails.setAllowanceDetails1((allowanceDetailsList.subList(0, allowanceDetailsList.size())));
                } else {
                    travelAllowanceCategoryDetails.setAllowanceDetails1(allowanceDetailsList.subList(0, 2));
                    travelAllowanceCategoryDetails.setAllowanceDetails2(allowanceDetailsList.subList(2, allowanceDetailsList.size()));
                }
            }
            categoryDetailsList.add(travelAllowanceCategoryDetails);
        }
        return categoryDetailsList;
    }

    private static HashMap<String, String> parseCategoryMap(JSONObject jsonObject) {
        final HashMap<String, String> categoryMap = new HashMap<>();
        for (String key : jsonKeys(jsonObject)) {
            categoryMap.put(key, jsonStringOrNull(jsonObject, key));
        }
        return categoryMap;
    }

    private static AllowanceCategoryDetails parseTotalAmount(JSONObject jsonObject, Application application) {
        final AllowanceCategoryDetails allowanceCategoryDetails = new AllowanceCategoryDetails();
        allowanceCategoryDetails.setCategoryName("Total");
        final List<AllowanceDetails> allowanceDetailsList = new ArrayList<>();
        // Each key of total_amount serves as the currency code when that key's currency_amount is
        // formatted.
        for (String key : jsonKeys(jsonObject)) {
            final AllowanceDetails allowanceDetails = new AllowanceDetails();
            final JSONObject object = jsonObjectOrNull(jsonObject, key);
            final String baseAmount = jsonStringOrNull(object, "base_amount");
            // The base amount is set only when base_amount text was found, and the currency amount
            // only when the key's value is an object. Either way an AllowanceDetails is added for
            // the key.
            if (baseAmount != null) {
                allowanceDetails.setBaseAmount(CurrencyFormatter.formatDefaultAmount(application, Double.parseDouble(baseAmount)));
            }
            if (object != null) {
                allowanceDetails.setCurrencyAmount(CurrencyFormatter.formatAmountWithCode(application, jsonDoubleOrZero(object, "currency_amount"), key));
            }
            allowanceDetailsList.add(allowanceDetails);
        }
        if (!allowanceDetailsList.isEmpty()) {
            if (allowanceDetailsList.size() <= 2) {
                allowanceCategoryDetails.setAllowanceDetails1(allowanceDetailsList.subList(0, allowanceDetailsList.size()));
            } else {
                allowanceCategoryDetails.setAllowanceDetails1(allowanceDetailsList.subList(0, 2));
                allowanceCategoryDetails.setAllowanceDetails2(allowanceDetailsList.subList(2, allowanceDetailsList.size()));
            }
        }
        return allowanceCategoryDetails;
    }

    public static TravelAllowanceRes parseTravelAllowance(JSONObject jsonObject, Application application) {
        TravelAllowanceRes travelAllowanceRes = null;
        try {
            travelAllowanceRes = new TravelAllowanceRes();
            final JSONObject categoryMapJson = jsonObjectOrNull(jsonObject, "category_map");
            final JSONObject categoryAmountJson = jsonObjectOrNull(jsonObject, "category_amount");
            final JSONObject totalAmountJson = jsonObjectOrNull(jsonObject, "total_amount");
            // All three sections must be present as objects; otherwise the result is returned with
            // nothing set.
            if (categoryMapJson != null && categoryAmountJson != null && totalAmountJson != null) {
                final HashMap<String, String> stringStringHashMap = parseCategoryMap(categoryMapJson);
                travelAllowanceRes.setCategoryAmounts(parseCategoryAmounts(categoryAmountJson, stringStringHashMap, application));
                travelAllowanceRes.setTotalAmount(parseTotalAmount(totalAmountJson, application));
            }
        } catch (JSONException ignored) {
        }
        // The result is created before anything can throw JSONException, so a failure yields an
        // object with no amounts instead of null.
        return travelAllowanceRes;
    }
}
