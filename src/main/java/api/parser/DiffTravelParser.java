/*
 * Builds a per-date map of travel changes from a response keyed by date. Each date holds an array
 * whose first element carries a diff_travel_detail object. In that object, each travel field is an
 * object with new_value and old_value. parseDiffTravelMap walks the dates, parseDiffTravel picks
 * out the eight known fields, and parseDiffValue reads each old/new pair.
 */
package api.parser;

import com.melrodex.models.DiffTravelDetails;
import com.melrodex.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffTravelParser {

  /**
   * Each of the eight fields is set only when its object is present, so an unchanged field stays
   * at the model's default instead of getting an empty DiffValue.
   */
  private static DiffTravelDetails parseDiffTravel(JSONObject jsonData) {
    DiffTravelDetails diffTravelDetails = new DiffTravelDetails();

    JSONObject arrivalTimeJson = CommonUtils
        .jsonObjectOrNull(jsonData, "arrival_time");
    if (arrivalTimeJson != null) {
      diffTravelDetails.setArrivalTime(parseDiffValue(arrivalTimeJson));
    }

    JSONObject depTimeJson = CommonUtils.jsonObjectOrNull(jsonData, "dep_time");
    if (depTimeJson != null) {
      diffTravelDetails.setDepTime(parseDiffValue(depTimeJson));
    }

    JSONObject arrivalDateJson = CommonUtils
        .jsonObjectOrNull(jsonData, "arrival_date");
    if (arrivalDateJson != null) {
      diffTravelDetails.setArrivalDate(parseDiffValue(arrivalDateJson));
    }

    JSONObject depDateJson = CommonUtils.jsonObjectOrNull(jsonData, "dep_date");
    if (depDateJson != null) {
      diffTravelDetails.setDepDate(parseDiffValue(depDateJson));
    }

    JSONObject modeOfTravelJson = CommonUtils
        .jsonObjectOrNull(jsonData, "mode_of_travel");
    if (modeOfTravelJson != null) {
      diffTravelDetails.setModeOfTravel(parseDiffValue(modeOfTravelJson));
    }

    JSONObject stayTypeJson = CommonUtils
        .jsonObjectOrNull(jsonData, "stay_type");
    if (stayTypeJson != null) {
      diffTravelDetails.setStayType(parseDiffValue(stayTypeJson));
    }

    JSONObject fromCityJson = CommonUtils
        .jsonObjectOrNull(jsonData, "from_city");
    if (fromCityJson != null) {
      diffTravelDetails.setFromCity(parseDiffValue(fromCityJson));
    }

    JSONObject toCityJson = CommonUtils.jsonObjectOrNull(jsonData, "to_city");
    if (toCityJson != null) {
      diffTravelDetails.setToCity(parseDiffValue(toCityJson));
    }
    return diffTravelDetails;
  }

  /**
   * Both sides are read as strings for every field, dates, times and city values alike.
   */
  private static DiffTravelDetails.DiffValue parseDiffValue(JSONObject jsonData) {
    DiffTravelDetails.DiffValue diffValue = new DiffTravelDetails.DiffValue();

    String newValue = CommonUtils.jsonStringOrNull(jsonData, "new_value");
    String oldValue = CommonUtils.jsonStringOrNull(jsonData, "old_value");

    diffValue.setNewValue(newValue);
    diffValue.setOldValue(oldValue);
    return diffValue;
  }

  public static HashMap<String, DiffTravelDetails> parseDiffTravelMap(JSONObject response) {
    // The result is keyed by exactly these date strings.
    List<String> dateArray = CommonUtils.jsonKeys(response);

    HashMap<String, DiffTravelDetails> daReportRequestRecordHashMap = new HashMap<>();

    // The try covers one date at a time, so a bad entry drops only that date.
    for (String date : dateArray)
      try {
        // Only arrays are kept here; a date whose value is an object or missing produces no entry.
        JSONArray arr = CommonUtils.jsonArrayOrNull(response, date);
        if (arr != null) {
          // Only the first element is read. An empty array makes getJSONObject(0) throw
          // JSONException, and that date is skipped.
          JSONObject jsonObject = arr.getJSONObject(0);

          JSONObject diffTravelDetail = CommonUtils.jsonObjectOrNull(jsonObject,
              "diff_travel_detail");

          // Dates whose first element lacks diff_travel_detail are left out of the map, not mapped
          // to an empty DiffTravelDetails.
          if (diffTravelDetail != null) {
            daReportRequestRecordHashMap.put(date, parseDiffTravel(diffTravelDetail));
          }
        }
      } catch (JSONException ignored) {
      }

    return daReportRequestRecordHashMap;
  }
}
