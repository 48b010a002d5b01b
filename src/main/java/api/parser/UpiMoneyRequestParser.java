/*
 * Converts UPI collect-request JSON into UpiMoneyRequest models. parseUpiMoneyRequest copies one
 * object, keeping the UTC times next to their local conversions and reading merchant fields from
 * an optional merchant_details object. parseUpiMoneyRequests applies it to each element of an
 * array and resolves each currency id to an alpha code, using the organisation currencies held by
 * the application. parseUpiMoneyRequestString handles a single JSON text.
 */
package api.parser;

import android.content.Context;
import android.util.Log;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.UpiMoneyRequest;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.melrodex.utils.MelrodexUtils.jsonIntOrZero;
import static com.melrodex.utils.MelrodexUtils.jsonObjectOrNull;
import static com.melrodex.utils.MelrodexUtils.jsonStringOrNull;

public class UpiMoneyRequestParser {

    private static UpiMoneyRequest parseUpiMoneyRequest(JSONObject object) {
        final UpiMoneyRequest request = new UpiMoneyRequest();
        request.setCollectTxnId(jsonStringOrNull(object, "collect_txn_id"));
        request.setAmount(jsonIntOrZero(object, "amount"));
        request.setCurrencyId(jsonStringOrNull(object, "currency"));
        request.setExpirationTimeUtc(jsonStringOrNull(object, "expiration_time"));
        request.setCreatedOnUtc(jsonStringOrNull(object, "created_on"));
        // The local times are derived from the UTC fields just stored, so these lines must follow
        // those setters.
        request.setCreatedOn(MelrodexUtils.utcToLocalDateTime(request.getCreatedOnUtc()));
        request.setExpirationTime(MelrodexUtils.utcToLocalDateTime(request.getExpirationTimeUtc()));
        final JSONObject merchantInfo = jsonObjectOrNull(object, "merchant_details");
        if (merchantInfo != null) {
            request.setMerchantId(jsonStringOrNull(merchantInfo, "upi_merchant_id"));
            request.setMerchantName(jsonStringOrNull(merchantInfo, "merchant_name"));
            request.setMerchantVpa(jsonStringOrNull(merchantInfo, "merchant_vpa"));
            request.setMerchantLogo(jsonStringOrNull(merchantInfo, "merchant_logo"));
        }
        return request;
    }

    /**
     * Currencies are only resolved when the context is the MelrodexApplication. Otherwise the lookup
     * list is empty and no alpha code is set.
     */
    public static List<UpiMoneyRequest> parseUpiMoneyRequests(JSONArray jsonArray, Context context) {
        final List<UpiMoneyRequest> requests = new ArrayList<>();
        ArrayList<CurrencyModel> orgCurrencies = new ArrayList<>();
        if (context != null && context instanceof MelrodexApplication) {
            final MelrodexApplication melrodexApplication = (MelrodexApplication) context;
            orgCurrencies = melrodexApplication.getOrgCurrencies();
        }
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                final UpiMoneyRequest request = parseUpiMoneyRequest(jsonArray.getJSONObject(i));
                // The request's currency id is matched against the org currencies. When no match
                // is found, Currency stays unset and the request is still added.
                final CurrencyModel currencyModel = CurrencyModel.getCurrency(request.getCurrencyId(), orgCurrencies);
                if (currencyModel != null) {
                    request.setCurrency(currencyModel.getAlphaCode());
                }
                requests.add(request);
            }
        } catch (JSONException e) {}
        return requests;
    }

    public static UpiMoneyRequest parseUpiMoneyRequestString(String data) {
        UpiMoneyRequest request = null;
        try {
            request = parseUpiMoneyRequest(new JSONObject(data));
        } catch (JSONException e) {
            // Malformed text is logged under UPI_PARSER and null is returned, unlike the list
            // parser, which returns whatever it has collected.
            Log.e("UPI_PARSER", Log.getStackTraceString(e));
        }
        return request;
    }
}
