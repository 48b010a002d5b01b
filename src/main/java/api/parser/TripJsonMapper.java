/*
 * Converts allowance trips between JSON and AllowanceTripDetails. Three builders turn one or
 * several trips into a request map. The map has container and resource_id entries and a data entry
 * that holds a JSON array string. parseTrips reads a trip array into models through parseTrip,
 * which numbers each trip by position. It also wraps attachment URLs in BillModel objects and
 * collects extra fields.
 */
package api.parser;

import app.model.types.ActionType;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.BillModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.CommonUtils;

import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripJsonMapper {

  /**
   * Builds the parameter map for a single trip.
   */
  public static HashMap<String, String> buildTripPayload(
      String container, String resourceId, AllowanceTripDetails trip,
      ActionType entryType) {
    // container and resource_id are put before any JSON is built, so a JSONException leaves a map
    // with those two entries but no data.
    HashMap<String, String> map = new HashMap<>();
    try {

      map.put("container", container);
      map.put("resource_id", resourceId);

      JSONArray jArray = new JSONArray();
      JSONObject jObject = new JSONObject();

      jObject.put("travel_id", trip.getTravelId());
      // A null city is left out of the JSON rather than stopping the build; the other fields are
      // put as they are.
      if (trip.getFromCity() != null) {
        jObject.put("from_city", trip.getFromCity().getId());
      }
      if (trip.getToCity() != null) {
        jObject.put("to_city", trip.getToCity().getId());
      }
      jObject.put("dep_date", trip.getDepDate());
      jObject.put("dep_time", trip.getDepTime());
      jObject.put("arrival_date", trip.getArrivalDate());
      jObject.put("arrival_time", trip.getArrivalTime());
      jObject.put("mode_of_travel", trip.getModeOfTravel());
      jObject.put("stay_type", trip.getStayType());
      // entryType is dereferenced, so it must be non-null.
      jObject.put("entry_type", entryType.getValue());
      jArray.put(jObject);

      map.put("data", jArray.toString());
    } catch (JSONException ignored) {
    }
    return map;
  }

  /**
   * Builds the parameter map for a single trip, including travel type,
   * lay over and extra information.
   */
  public static HashMap<String, String> buildTripPayloadWithType(
      String container, String resourceId, AllowanceTripDetails trip,
      ActionType entryType, String[] idForExtraValue) {
    // Unlike buildTripPayload, this also sends travel_type as a top-level map entry and lay_over
    // and the optional extra-information object inside the trip.
    HashMap<String, String> map = new HashMap<>();
    try {

      map.put("container", container);
      map.put("resource_id", resourceId);
      // getTravelType() must be non-null. It is lowercased independently of the device's locale.
      map.put("travel_type", trip.getTravelType().toLowerCase(Locale.ROOT));

      JSONArray jArray = new JSONArray();
      JSONObject jObject = new JSONObject();

      jObject.put("travel_id", trip.getTravelId());
      if (trip.getFromCity() != null) {
        jObject.put("from_city", trip.getFromCity().getId());
      }
      if (trip.getToCity() != null) {
        jObject.put("to_city", trip.getToCity().getId());
      }
      jObject.put("dep_date", trip.getDepDate());
      jObject.put("dep_time", trip.getDepTime());
      jObject.put("arrival_date", trip.getArrivalDate());
      jObject.put("arrival_time", trip.getArrivalTime());
      jObject.put("mode_of_travel", trip.getModeOfTravel());
      jObject.put("stay_type", trip.getStayType());
      jObject.put("entry_type", entryType.getValue());
      jObject.put("lay_over", trip.getLayOver());

      // Only index 1 is read and must hold a JSON object string, so the array needs at least two
      // elements; invalid JSON there is caught below and the map has no data entry.
      if (idForExtraValue != null && idForExtraValue[1] != null) {
        jObject.put("extra_information_dict",
            new JSONObject(idForExtraValue[1]));
      }

      jArray.put(jObject);
      map.put("data", jArray.toString());

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return map;
  }

  /**
   * index is the zero-based position in the response array and is used only for the display label.
   */
  private static AllowanceTripDetails parseTrip(JSONObject json, int index) {
    AllowanceTripDetails tripDetails = new AllowanceTripDetails();

    int travelId = CommonUtils.jsonIntOrZero(json, "travel_id");

    tripDetails.setTravelId(travelId);
    // For example, index 0 with travel_id 42 gives "Trip 1 (ID: 42)". Digits follow the device's
    // default locale.
    String tripIdWithIndex = String.format(Locale.getDefault(), "Trip %d (ID: %d)", index + 1, travelId);
    tripDetails.setTripIdWithIndex(tripIdWithIndex);

    tripDetails
        .setModeOfTravel(CommonUtils.jsonStringOrNull(json, "mode_of_travel"));
    tripDetails
        .setStayType(CommonUtils.jsonStringOrNull(json, "stay_type"));

    tripDetails
        .setArrivalDate(CommonUtils.jsonStringOrNull(json, "arrival_date"));
    tripDetails
        .setArrivalTime(CommonUtils.jsonStringOrNull(json, "arrival_time"));
    tripDetails.setDepDate(CommonUtils.jsonStringOrNull(json, "dep_date"));
    tripDetails.setDepTime(CommonUtils.jsonStringOrNull(json, "dep_time"));

    tripDetails.setLayOver(CommonUtils.jsonBooleanOrTrue(json, "lay_over"));

    // Each attachment URL becomes its own BillModel, in list order. toBillModels iterates the list
    // directly, so jsonStringList must return a list rather than null.
    List<String> attachmentUrls = CommonUtils.jsonStringList(json, "attachments");
    ObservableList<BillModel> bills = toBillModels(attachmentUrls);
    tripDetails.setBillModels(bills);

    // Both cities are always set, even when their JSON objects are absent; the id and name then
    // come from the helpers' fallbacks.
    JSONObject fromCityJson = CommonUtils.jsonObjectOrNull(json, "from_city");
    int fromCityId = CommonUtils.jsonIntOrZero(fromCityJson, "id");
    String fromCityName = CommonUtils.jsonStringOrNull(fromCityJson, "name");
    tripDetails.setFromCity(new AllowanceTripDetails.City(fromCityId, fromCityName));

    JSONObject toCityJson = CommonUtils.jsonObjectOrNull(json, "to_city");
    int toCityId = CommonUtils.jsonIntOrZero(toCityJson, "id");
    String toCityName = CommonUtils.jsonStringOrNull(toCityJson, "name");
    tripDetails.setToCity(new AllowanceTripDetails.City(toCityId, toCityName));

    JSONObject daReport = CommonUtils.jsonObjectOrNull(json, "da_report");
    // A trip without da_report keeps a null travel type, which the trip form fills in on save.
    if (daReport != null) {
      tripDetails.setTravelType(daReport.optString("travel_type"));
    }

    JSONObject extraFieldsJson = CommonUtils.jsonObjectOrNull(json, "extra_fields");

    if (extraFieldsJson != null) {
      Iterator<String> iter = extraFieldsJson.keys();

      List<ExtraFieldModel> extraFieldModelList = new ArrayList<>();

      while (iter.hasNext()) {
        String extraField = iter.next();
        // optJSONObject returns null for a value that is not a JSON object, and that field is
        // still added with only its name set.
        JSONObject value = extraFieldsJson.optJSONObject(extraField);

        ExtraFieldModel extraFieldModel = new ExtraFieldModel();

        extraFieldModel.setName(extraField);

        extraFieldModel.setFieldId(CommonUtils.jsonStringOrNull(value, "field_id"));
        extraFieldModel
            .setFieldType(CommonUtils.jsonStringOrNull(value, "field_type"));
        extraFieldModel
            .setIndexNumber(CommonUtils.jsonIntOrZero(value, "index_number"));
        extraFieldModel
            .setFieldValue(CommonUtils.jsonStringOrNull(value, "field_value"));
        extraFieldModel
            .setNameType(CommonUtils.jsonStringOrNull(value, "name_type"));
        extraFieldModel
            .setInvisible(CommonUtils.jsonBooleanOrTrue(value, "is_invisible"));

        extraFieldModelList.add(extraFieldModel);
      }
      // The extra-field list is set only when extra_fields exists.
      tripDetails.setExtraFields(extraFieldModelList);
    }

    return tripDetails;
  }

  /**
   * An element that is not a JSON object throws JSONException and is skipped, but the index passed
   * on is still i, so later labels keep their position numbers.
   */
  public static List<AllowanceTripDetails> parseTrips(JSONArray jsonArray) {
    List<AllowanceTripDetails> tripsList = new ArrayList<>();

    for (int i = 0; i < jsonArray.length(); i++) {
      try {
        JSONObject singleTripJson = jsonArray.getJSONObject(i);
        AllowanceTripDetails tripDetails = parseTrip(singleTripJson, i);
        tripsList.add(tripDetails);
      } catch (JSONException ignored) {
      }
    }

    return tripsList;
  }

  /**
   * An ObservableArrayList is used so bill additions and removals notify data-binding observers.
   */
  private static ObservableList<BillModel> toBillModels(List<String> urls) {
    ObservableList<BillModel> list = new ObservableArrayList<>();
    for (String url : urls) {
      BillModel model = new BillModel();
      model.setUrl(url);
      list.add(model);
    }
    return list;
  }

  /**
   * Builds one data array covering every trip, without travel_id, entry_type or lay_over. Both
   * cities are dereferenced without a check, so every trip must have non-null from and to cities.
   */
  public static HashMap<String, String> buildTripsPayload(String container,
      String resourceId, List<AllowanceTripDetails> tripsList) {
    HashMap<String, String> payload = new HashMap<>();
    try {
      payload.put("container", container);
      payload.put("resource_id", resourceId);
      JSONArray dataArray = new JSONArray();

      for (AllowanceTripDetails trip : tripsList) {
        JSONObject obj = new JSONObject();
        obj.put("from_city", trip.getFromCity().getId());
        obj.put("to_city", trip.getToCity().getId());
        obj.put("dep_date", trip.getDepDate());
        obj.put("dep_time", trip.getDepTime());
        obj.put("arrival_date", trip.getArrivalDate());
        obj.put("arrival_time", trip.getArrivalTime());
        obj.put("mode_of_travel", trip.getModeOfTravel());
        obj.put("stay_type", trip.getStayType());
        dataArray.put(obj);
      }
      // Trips appear in list order; an empty list sends "[]".
      payload.put("data", dataArray.toString());
    } catch (JSONException ignored) {
    }
    return payload;
  }
}
