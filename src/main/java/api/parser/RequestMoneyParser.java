/*
 * Maps one money request response onto a RequestMoney, converting the request date to local time
 * and keeping the wallet name and a non-empty policy as text. req_amt, req_id, status, reason and
 * wallet are required; if one is missing, the model is returned partly filled. The result is null
 * only when the text is not a JSON object.
 */
package api.parser;

import com.melrodex.models.RequestMoney;
import com.melrodex.utils.MelrodexUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMoneyParser {

	public static RequestMoney parseRequestMoney(String result) {
		JSONObject jsonObj;
		RequestMoney requestMoney = null;
		try {
			jsonObj = new JSONObject(result);
			requestMoney = new RequestMoney();
			
			requestMoney.setAmount(jsonObj.getString("req_amt"));
			requestMoney.setResource_id(jsonObj.getString("req_id"));
			requestMoney.setTrip(MelrodexUtils.jsonStringOrNull(jsonObj, "trip"));
			requestMoney.setStatus(jsonObj.getString("status"));
			String date = MelrodexUtils.jsonStringOrNull(jsonObj, "req_date");
			date = MelrodexUtils.utcToLocalDateTime(date);
			requestMoney.setDate(date);
			requestMoney.setDescription(jsonObj.getString("reason"));
			requestMoney.setAttachments(MelrodexUtils.jsonStringOrNull(jsonObj, "bill_url_arr"));
			JSONObject walletObj = jsonObj.getJSONObject("wallet");
			if (walletObj != null) {
				requestMoney.setWallet(MelrodexUtils.jsonStringOrNull(walletObj, "name"));
			}
			
			JSONObject policyObj = MelrodexUtils.jsonObjectOrNull(jsonObj, "policy_json");

			// Stored only when policy_json has at least one key, so an empty policy leaves the
			// field unset.
			if (policyObj != null && policyObj.keys().hasNext())
				requestMoney.setPolicyObj(policyObj.toString());
			
		} catch (JSONException e) {}
		return requestMoney;
	}

}
