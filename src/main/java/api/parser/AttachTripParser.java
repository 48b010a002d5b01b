/*
 * Copies one attached-trip JSON object into an AttachTripModel, reading every field as a string
 * and passing the start and end dates through a UTC-to-local conversion.
 */
package api.parser;

import com.melrodex.models.AttachTripModel;
import com.melrodex.utils.CommonUtils;

import org.json.JSONObject;

public class AttachTripParser {

  public static AttachTripModel parseAttachTrip(JSONObject jsonData) {
    AttachTripModel attachTripModel = new AttachTripModel();
    attachTripModel
        .setReport_id(CommonUtils.jsonStringOrNull(jsonData, "report_id"));
    attachTripModel
        .setTrip_name(CommonUtils.jsonStringOrNull(jsonData, "trip_name"));
    attachTripModel
        .setTrip_detail(CommonUtils.jsonStringOrNull(jsonData, "trip_detail"));
    attachTripModel
        .setTrip_id(CommonUtils.jsonStringOrNull(jsonData, "trip_id"));
    // A missing start_date or end_date key yields null from jsonStringOrNull, and that null is
    // handed to utcToLocalDateTime as is.
    attachTripModel.setStart_date(CommonUtils
        .utcToLocalDateTime(CommonUtils.jsonStringOrNull(jsonData, "start_date")));
    attachTripModel
        .setEnd_date(CommonUtils
            .utcToLocalDateTime(CommonUtils.jsonStringOrNull(jsonData, "end_date")));
    attachTripModel
        .setTrip_url(CommonUtils.jsonStringOrNull(jsonData, "trip_url"));
    return attachTripModel;
  }
}
