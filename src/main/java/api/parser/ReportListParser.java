/*
 * Parses a JSON array of report summaries into ReportModel objects, including a flattened list of
 * policy messages for each report. Core fields are read with strict getters, so one malformed
 * report throws out of the loop; the error is then logged and the reports parsed before it are
 * returned. policy_json is walked as a map from category id to an array of single-key entries,
 * where each entry maps a transaction id to rule objects, and one message per rule is appended to
 * the report's policy array.
 */
package api.parser;

import android.app.Activity;
import android.util.Log;

import com.melrodex.models.ReportModel;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportListParser {

	public ReportListParser(Activity context) {
		
	}
	
	public ArrayList<ReportModel> parseReports(String result) {

		ArrayList<ReportModel> reports = new ArrayList<ReportModel>();
		JSONObject jsonObj;

		try {
			JSONArray reportList = new JSONArray(result);
			for (int i = 0; i < reportList.length(); i++) {
				jsonObj = reportList.getJSONObject(i);
				ReportModel report = new ReportModel();
				// user, status, amount, name, date, description, editable, organisation, report_id
				// and multiple_trip_attach must all be present, because getString and getBoolean
				// throw when a key is absent.
				report.setUser(jsonObj.getString("user"));
				report.setStatus(jsonObj.getString("status"));
				JSONObject statusObj = MelrodexUtils.jsonObjectOrNull(jsonObj, "custom_report_status");
				report.setStatusObject(statusObj);
				report.setAmount(jsonObj.getString("amount"));
				report.setName(jsonObj.getString("name"));
				String date = MelrodexUtils.utcToLocalDateTime(jsonObj.getString("date"));
				report.setDate(date);
				report.setDesc(jsonObj.getString("description"));
				report.setEditable(jsonObj.getBoolean("editable"));
				report.setOrganisation(jsonObj.getString("organisation"));
				report.setId(jsonObj.getString("report_id"));
				report.setMultipleTripattach(jsonObj
						.getBoolean("multiple_trip_attach"));
				String extraFields = MelrodexUtils.jsonStringOrNull(jsonObj, "extra_field");
				// Gives the model an empty string rather than null when extra_field yields
				// nothing.
				if (extraFields == null)
					extraFields = "";
				report.setExtraFieldsJson(extraFields);
				report.setWallet(MelrodexUtils.jsonStringOrNull(jsonObj, "wallet_name"));
				report.setTansCount(MelrodexUtils.jsonStringOrNull(jsonObj, "transaction_count"));

				JSONObject policyobj = MelrodexUtils.jsonObjectOrNull(jsonObj, "policy_json");

				if (policyobj != null) {
					// The policy flag is set only for a non-empty policy_json; an empty object
					// gives neither the flag nor any messages.
					if (policyobj.keys().hasNext()) {
						report.setPolicy(true);
						// Errors in the policy walk are caught here, so the report keeps the
						// messages gathered so far and is still added to the list.
						try {
							Iterator<String> repJObjKeys = policyobj.keys();
							while (repJObjKeys.hasNext()) {
								String categoryId = String.valueOf(repJObjKeys.next());	
								JSONArray transactions = MelrodexUtils.jsonArrayOrNull(policyobj, categoryId);
								if(transactions != null){
								for (int j = 0; j < transactions.length(); j++) {
									JSONObject transactionEntry = transactions.getJSONObject(j);
									// Only the first key of each entry is used as the transaction
									// id.
									String transactionId = String.valueOf(transactionEntry.keys().next()); 
									JSONObject transactionObj = transactionEntry.getJSONObject(transactionId);
									Iterator<String> transPolicyJKeys = transactionObj.keys();
									while (transPolicyJKeys.hasNext()) {
										JSONObject transPolicyObj = transactionObj.getJSONObject(transPolicyJKeys.next());
										String msg = MelrodexUtils.jsonStringOrNull(transPolicyObj, "msg");
										JSONArray violationsArr = MelrodexUtils.jsonArrayOrNull(transPolicyObj, "violations");
										// The msg of the first violation takes precedence over the
										// rule's own msg. The rule's msg is used only when
										// violations is missing or empty.
										if(violationsArr != null && violationsArr.length() >0){
											// The first violation is read as text and then parsed
											// again as a JSON object to reach its msg.
											JSONObject violationsObj = new JSONObject(violationsArr.getString(0));
											 msg = MelrodexUtils.jsonStringOrNull(violationsObj, "msg");
											report.getPolicyArray().add(msg);
										}else if(msg != null){
											report.getPolicyArray().add(msg);
										}
									}
								}
								}
							}
						} catch (Exception e) {
						}
					}
				}

				reports.add(report);
			}

		} catch (JSONException e) {

			// Logged with the stack trace. The returned list holds only the reports that came
			// before the failing element.
			MelrodexUtils.logCrashlyticsEvent(Log.ERROR, "Report parser", Log.getStackTraceString(e), null);

		}
		return reports;
	}

}
