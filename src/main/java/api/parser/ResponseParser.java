/*
 * Unwraps the common API envelope into an ApiResponse holding the res_str message, the res_data
 * payload as text and an optional is_soft_block value. Two of the three methods also record
 * res_code. The methods differ in how strictly they read res_data and res_str. JSON errors outside
 * the guarded res_code read reach the caller.
 */
package api.parser;

import app.category.ApiResponse;

import com.melrodex.utils.MelrodexUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    /**
     * Replaced on each call; the returned object is the one held here until the next call on this
     * instance.
     */
    ApiResponse result;

    public ApiResponse parseResponse(String resString) throws JSONException {
        result = new ApiResponse();
        JSONObject response = new JSONObject(resString);
        // The text "[]" short-circuits to a new empty array; any other res_data must be a JSON
        // array or getJSONArray throws. res_str is also required here.
        JSONArray dataArr = (response.getString("res_data")
                .equalsIgnoreCase("[]")) ? new JSONArray()
                : response.getJSONArray("res_data");
        String message = response.getString("res_str");

        if (response.has("is_soft_block")) {
            result.setResponseText(MelrodexUtils.jsonStringOrNull(response, "is_soft_block"));
        }
        try {
            // -1 marks an absent res_code. A failure while reading it is swallowed and leaves the
            // error code unset.
            int res_code = response.has("res_code") ? MelrodexUtils.jsonIntOrZero(response, "res_code") : -1;
            result.setErrorCode(res_code);
        } catch (Exception e) {

        }
        result.setResponseBody(dataArr.toString());
        result.setMessage(message);
        return result;
    }

    public ApiResponse parseResponseWithData(String resString) throws JSONException {
        result = new ApiResponse();
        JSONObject response = new JSONObject(resString);
        JSONObject dataObj = new JSONObject();
        // Without res_data, the body becomes "{}" from the empty object; a null data object gives
        // an empty body below.
        if (response.has("res_data"))
            dataObj = MelrodexUtils.jsonObjectOrNull(response, "res_data");
        String message = (response.has("res_str")) ?
                MelrodexUtils.jsonStringOrNull(response, "res_str")
                : "";
        if (response.has("is_soft_block")) {
            result.setResponseText(MelrodexUtils.jsonStringOrNull(response, "is_soft_block"));
        }
        try {
            int responseCode = response.has("res_code") ? MelrodexUtils.jsonIntOrZero(response, "res_code") : -1;
            result.setErrorCode(responseCode);
        } catch (Exception e) {

        }
        result.setResponseBody((dataObj != null) ? dataObj.toString() : "");
        result.setMessage(message);
        return result;
    }

    public ApiResponse parseBasicResponse(String resString) throws JSONException {
        result = new ApiResponse();
        JSONObject response = new JSONObject(resString);
        // Both fields default to empty text when absent, and this variant sets no error code.
        String dataObj = (response.has("res_data")) ? response.getString("res_data") : "";
        String message = (response.has("res_str")) ? response.getString("res_str") : "";
        if (response.has("is_soft_block")) {
            result.setResponseText(MelrodexUtils.jsonStringOrNull(response, "is_soft_block"));
        }
        result.setResponseBody(dataObj);
        result.setMessage(message);
        return result;
    }
}
