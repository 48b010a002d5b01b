/*
 * Builds a ReportDetailModel from a single report detail response. Scalar fields, nested JSON
 * stored as strings, trip URLs and the transaction list are filled in a first guarded block. Trip
 * data, then actions and trip dates, each follow in their own guard. Transactions are parsed by
 * TransactionParser, with trip entries attached when the report has trip URLs, and are then sorted
 * with the shared view type comparator. Any failure in the first block returns the model filled so
 * far and skips every later section.
 */
package api.parser;

import android.app.Activity;

import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDetailParser {

	public ReportDetailParser(Activity context) {
		
	}
	
	public ReportDetailModel parseReportDetail(String result) {
		
		ReportDetailModel reportDetail = new ReportDetailModel();

		JSONObject json;
		try {

			json = new JSONObject(result);
			reportDetail.setStatus(MelrodexUtils.jsonStringOrNull(json, "status"));
			reportDetail.setIs_deleted(MelrodexUtils.jsonStringOrNull(json, "is_deleted"));
			reportDetail.setWallet(MelrodexUtils.jsonStringOrNull(json, "wallet"));
			// getJSONObject throws when extra_field is absent or not an object, which ends the
			// first block. policy_json, transactions, trip_urls and reported_trip_details are
			// required in the same way.
			reportDetail.setExtra_field(json.getJSONObject("extra_field")
					.toString());
			reportDetail.setOrganisation(MelrodexUtils.jsonStringOrNull(json, "organisation"));
			reportDetail.setEditable(MelrodexUtils.jsonStringOrNull(json, "editable"));
			reportDetail.setAmount(MelrodexUtils.jsonStringOrNull(json, "amount"));
			reportDetail.setLocal_report_id(MelrodexUtils.jsonStringOrNull(json, "local_report_id"));
			String approvedDate = MelrodexUtils.jsonStringOrNull(json, "approved_date");
			approvedDate = MelrodexUtils.utcToLocalDateTime(approvedDate);
			reportDetail.setApproved_date(approvedDate);
			reportDetail.setCreated_on(MelrodexUtils.utcToLocalDateTime(MelrodexUtils.jsonStringOrNull(json, "created_on")));
			// policyobj is only checked for keys. The stored policy text comes from the strict
			// read below, so a missing policy_json still aborts the block.
			JSONObject policyobj = MelrodexUtils.jsonObjectOrNull(json, "policy_json");
			reportDetail.setPolicy_json(json.getJSONObject("policy_json")
					.toString());
			// Policy applies only when policy_json has at least one key; an empty object leaves
			// the flag untouched.
			if (policyobj != null) {
				if (policyobj.keys().hasNext()) {
					reportDetail.setPolicyApplicable(true);
				}
			}
			reportDetail.setUser(MelrodexUtils.jsonStringOrNull(json, "user"));
			reportDetail.setUpdated_on(MelrodexUtils.jsonStringOrNull(json, "updated_on"));
			reportDetail.setReport_id(MelrodexUtils.jsonStringOrNull(json, "report_id"));
			reportDetail.setName(MelrodexUtils.jsonStringOrNull(json, "name"));
			reportDetail.setDesc(MelrodexUtils.jsonStringOrNull(json, "description"));
			reportDetail.setCreated("1");
			reportDetail.setMultipleTripAttach(MelrodexUtils.jsonBooleanOrTrue(json, "multiple_trip_attach"));
			reportDetail.setTrf_id(MelrodexUtils.jsonStringOrNull(json, "trf"));
			reportDetail.setRm_id(MelrodexUtils.jsonStringOrNull(json, "mr"));
			reportDetail.setTransactions(json.getJSONArray("transactions")
					.toString());
			// tripids for trip urls
			JSONObject triphashObj = json.getJSONObject("trip_urls");
			
			JSONArray reportedTripDetails = null;
			
			ArrayList<JSONObject> tripArray = new ArrayList<JSONObject>();
			if (triphashObj != null) {
				reportedTripDetails = json.getJSONArray("reported_trip_details");
				reportDetail.setReported_trip_details(reportedTripDetails);
				// In org.json, names() gives null for an object with no keys, hence the check.
				// tripIds and tripUrl are filled as parallel lists in the same key order.
				JSONArray keysArr = triphashObj.names();
				ArrayList<String> tripIds = new ArrayList<String>();
				ArrayList<String> tripUrl = new ArrayList<String>();
				if (keysArr != null) {
					for (int i = 0; i < keysArr.length(); i++) {
						tripIds.add(keysArr.getString(i));
						tripUrl.add(triphashObj.getString(keysArr
								.getString(i)));
						
						// Each trip entry carries its url, its id and the whole
						// reported_trip_details array, so every entry shares that same array.
						JSONObject jobj = new JSONObject();
						jobj.put("url", triphashObj.getString(keysArr.getString(i)));
						jobj.put("trip_id", keysArr.getString(i));
						jobj.put("reported_trip_details", reportedTripDetails);
						tripArray.add(jobj);
					}
				}
				reportDetail.setTrip_ids(tripIds);
				reportDetail.setTrip_urls(tripUrl);
			}
			
			ArrayList<TransactionModelNew> mtransactionModels = null;
			// With at least one trip URL, the transactions are parsed against the trip entries;
			// otherwise they are parsed as a plain list.
			if(tripArray.size() > 0){
				mtransactionModels = TransactionParser.parseTransactionsWithTrips(MelrodexUtils.jsonArrayOrNull(json, "transactions").toString(),tripArray);
			}else{
				mtransactionModels = TransactionParser.parseTransactionList(MelrodexUtils.jsonArrayOrNull(json, "transactions").toString());
			}
			
			// Sorts in ascending view type order. Collections.sort is stable, so transactions with
			// equal view types keep their parsed order.
			Collections.sort(mtransactionModels, viewTypeComparator);
			reportDetail.setTransactionModels(mtransactionModels);
		} catch (Exception e) {
			// Returning here also guarantees that json was assigned before the later blocks use
			// it.
			return reportDetail;
		}

		try {
			// Kept in its own guard so that a bad trip_data value does not stop actions and trip
			// dates from being read.
			if (json.has("trip_data"))
				reportDetail.setTripDeatils(json.getString("trip_data"));
		} catch (Exception e) {}

		try {
			JSONArray actionArray = MelrodexUtils.jsonArrayOrNull(json, "actions");
			reportDetail.setActionsArray(actionArray);
			
			reportDetail.setTripFromDate(MelrodexUtils.jsonStringOrNull(json, "from_date"));
			reportDetail.setTripToDate(MelrodexUtils.jsonStringOrNull(json, "to_date"));
			reportDetail.setTripDuration(MelrodexUtils.jsonStringOrNull(json, "trip_duration"));
		} catch (Exception e) {}

		return reportDetail;
	}
	
	/**
	 * Orders by getViewTrype in ascending order by subtraction; for example, lhs 2 and rhs 0 give
	 * 2, so lhs sorts after rhs.
	 */
	public final static Comparator<TransactionModelNew> viewTypeComparator = new Comparator<TransactionModelNew>() { 
		@Override
		public int compare(TransactionModelNew lhs, TransactionModelNew rhs) {
			return lhs.getViewTrype() - rhs.getViewTrype();
		}
		
	};
}
