/*
 * Converts one travel request form object into a TRFModel with its travel requests, per-value
 * configuration arrays and policy messages. Each travel request's travel_values become two
 * parallel arrays: one with ids, status, booking id and any matching policy, and a slimmer one
 * carrying only values and config id. The top-level policy_json is used twice, first to tag values
 * whose trv_id it contains and then to collect rule messages. A JSONException anywhere outside the
 * inner guards ends parsing and returns the model filled up to that point.
 */
package api.parser;

import com.melrodex.models.TRFModel;
import com.melrodex.models.TravelRequestModel;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrfParser {
	public static TRFModel parseTrf(JSONObject resultObj) {
		JSONObject policyObj = null;
		TRFModel trfModel = null;
		try {
			trfModel = new TRFModel();
			try {
				// Optional. When policy_json is absent or not an object, policyObj stays null and
				// no value is tagged with a policy.
				policyObj = resultObj.getJSONObject("policy_json");
			} catch (Exception e) {}
						
			trfModel.setStatus(MelrodexUtils.jsonStringOrNull(resultObj, "custom_trf_status"));
			trfModel.setModify(MelrodexUtils.jsonBooleanOrTrue(resultObj, "is_modify"));
			// contact_travel_admin, contact_city_admin, advance_req and submitted_to_workflow must
			// be present as booleans, because getBoolean throws otherwise and stops parsing.
			trfModel.setContact_travel_admin(resultObj.getBoolean("contact_travel_admin"));
			trfModel.setContact_city_admin(resultObj.getBoolean("contact_city_admin"));
			trfModel.setAdvance_request(resultObj.getBoolean("advance_req"));
			trfModel.setDescription(MelrodexUtils.jsonStringOrNull(resultObj, "description"));
			trfModel.setTrfId(MelrodexUtils.jsonStringOrNull(resultObj, "trf_id"));
			trfModel.setTrfName(MelrodexUtils.jsonStringOrNull(resultObj, "name"));
			trfModel.setExtraField(MelrodexUtils.jsonStringOrNull(resultObj, "extra_field"));
			String date = MelrodexUtils.jsonStringOrNull(resultObj, "created_on");
			date = MelrodexUtils.utcToLocalDateTime(date);
			trfModel.setCreatedDate(date);
			
			try {
				trfModel.setApprovedAmount(MelrodexUtils.jsonStringOrNull(resultObj, "approved_amount_currency"));
			} catch (Exception e) {
			}
			
			trfModel.setCompleted(resultObj.getBoolean("submitted_to_workflow"));

			if (resultObj.has("travel_requests")) {
				JSONArray trArray = resultObj.getJSONArray("travel_requests");
				ArrayList<TravelRequestModel> trmodels = new ArrayList<TravelRequestModel>();

				for (int i = 0; i < trArray.length(); i++) {
					TravelRequestModel trModel = new TravelRequestModel();
					JSONObject trObj = trArray.getJSONObject(i);
					// tr_id, request_type, is_modify and travel_values are required for each
					// request, and tec_id, trv_id and approval_status are required for each value.
					trModel.setTr_id(trObj.getString("tr_id"));
					trModel.setRequestType(trObj.getString("request_type"));
					trModel.setModifiable(trObj.getBoolean("is_modify"));
					String linkedTr = MelrodexUtils.jsonStringOrNull(trObj, "linked_travel_request");
					trModel.setLinked(linkedTr);
					if (trObj.has("modification_reason")) {
						String reason = MelrodexUtils.jsonStringOrNull(trObj, "modification_reason");
						if (reason != null)
							trModel.setReason(reason);
					}
					if (trObj.has("cancellation_reason")) {
						String cancellation_reason = MelrodexUtils.jsonStringOrNull(trObj, "cancellation_reason");
						if (cancellation_reason != null)
							trModel.setCancel_reason(cancellation_reason);
					}
					JSONArray trValArray = trObj.getJSONArray("travel_values");
										
					JSONArray trConArray = new JSONArray();
					JSONArray trConArrayForCreate = new JSONArray();
					boolean isPolicyVoilated = false;
					for (int j = 0; j < trValArray.length(); j++) {
						JSONObject trValObj = trValArray.getJSONObject(j);
						JSONObject trConObj = trValObj.getJSONObject("travel_expense_config");
						JSONObject trJobj = new JSONObject();
						JSONObject trJobjForCreate = new JSONObject();
						trJobj.put("config_id", trConObj.getString("tec_id"));
						
						// values may be an object or plain text. If it cannot be read as either,
						// the exception from the fallback is not caught here and ends parsing.
						try {
							trJobj.put("values", trValObj.getJSONObject("values"));
							trJobjForCreate.put("values", trValObj.getJSONObject("values"));
							} catch (Exception e) {
								trJobj.put("values", trValObj.getString("values"));
								trJobjForCreate.put("values", trValObj.getString("values"));
							}
						if (trValObj.has("booking_id")) {
							trJobj.put("bookingId",MelrodexUtils.jsonStringOrNull(trValObj, "booking_id"));
						}
						trJobj.put("trv_id", trValObj.getString("trv_id"));
						trJobj.put("status", trValObj.getString("approval_status"));
						// The create array carries only values and config_id, without status,
						// trv_id, booking id or policy.
						trJobjForCreate.put("config_id", trConObj.getString("tec_id"));
												
						try {
							if (policyObj != null) {
								// Example: with policy_json keyed by t1, a request whose values
								// have trv_id t1 and t2 gets policy_json only on the t1 entry and
								// is marked as violated.
								if(policyObj.has(trValObj.getString("trv_id"))){
									try {
										trJobj.put("policy_json", policyObj.getString(trValObj.getString("trv_id")));
									} catch (Exception e) {
										
									}
										
									// The flag is set once the key exists, even if reading its
									// text failed just above.
									isPolicyVoilated = true;
								}
								
							} 
						} catch (Exception e) {
							
						}						
						trConArrayForCreate.put(trJobjForCreate);
						trConArray.put(trJobj);
					}
					trModel.setTravel_config_without_policy(trConArrayForCreate);
					trModel.setTravel_config(trConArray);
					trModel.setPolicyVoilated(isPolicyVoilated);
					trModel.setTripFromDate(MelrodexUtils.jsonStringOrNull(trObj, "from_date"));
					trModel.setTripToDate(MelrodexUtils.jsonStringOrNull(trObj, "to_date"));
					trmodels.add(trModel);
				}
				trfModel.setTrs(trmodels);
			}

			String number_of_trips = MelrodexUtils.jsonStringOrNull(resultObj, "number_of_trips");
			// number_of_trips must be integer text. Otherwise Integer.parseInt throws
			// NumberFormatException, which the JSONException handler does not catch, so it reaches
			// the caller.
			if (number_of_trips != null)
				trfModel.setNumberOfTrip(Integer.parseInt(number_of_trips));

			trfModel.setReportAttached(MelrodexUtils.jsonBooleanOrTrue(resultObj, "is_report_attached"));
			
			
			JSONObject policyjobj = MelrodexUtils.jsonObjectOrNull(resultObj, "policy_json");
			if (policyjobj != null) {
				// Follows the same category, entry and rule walk as the report list, but collects
				// only each rule's own msg; violations are not read.
				if (policyjobj.keys().hasNext()) {
					trfModel.setPolicy(true);
					try {
						Iterator<String> repJObjKeys = policyjobj.keys();
						while (repJObjKeys.hasNext()) {
							String categoryId = String.valueOf(repJObjKeys.next());	
							JSONArray transactions = MelrodexUtils.jsonArrayOrNull(policyjobj, categoryId);
							
							if(transactions != null){
							for (int j = 0; j < transactions.length(); j++) {
								JSONObject transactionEntry = transactions.getJSONObject(j);
								String transactionId = String.valueOf(transactionEntry.keys().next()); 
								JSONObject transactionObj = transactionEntry.getJSONObject(transactionId);
								Iterator<String> transPolicyJKeys = transactionObj.keys();
								while (transPolicyJKeys.hasNext()) {
									JSONObject transPolicyObj = transactionObj.getJSONObject(transPolicyJKeys.next());
									String msg = MelrodexUtils.jsonStringOrNull(transPolicyObj, "msg");
									
									if(msg != null)
										trfModel.getPolicyArray().add(msg);
								}
							}
							}
						}
					} catch (Exception e) {
					}
				}
			}
			trfModel.setTripFromDate(MelrodexUtils.jsonStringOrNull(resultObj, "from_date"));
			trfModel.setTripToDate(MelrodexUtils.jsonStringOrNull(resultObj, "to_date"));
			trfModel.setTripDuration(MelrodexUtils.jsonStringOrNull(resultObj, "trip_duration"));
		} catch (JSONException e) {}
		return trfModel;
	}
}
