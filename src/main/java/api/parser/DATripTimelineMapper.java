/*
 * Converts DA trip timeline data in both directions. buildTimelinePayload packs one DATripTimeline
 * into a request map whose data entry is a one-element JSON array. parseTimelines turns a JSON
 * array of timeline objects into models, resolving each meal id to a display name through the
 * DAConfigRes meal-id map. A Meal's availability is held in an ObservableBoolean, which parsing
 * creates and payload building reads back. This lets a flag changed on the model in between be the
 * one that is sent.
 */
package api.parser;

import com.melrodex.models.DAConfigRes;
import com.melrodex.models.DATripTimeline;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.CommonUtils;

import androidx.databinding.ObservableBoolean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DATripTimelineMapper {

  /**
   * Builds the parameter map for a DA trip timeline entry.
   */
  public static HashMap<String, String> buildTimelinePayload(String appId,
                                                             String accessToken, DATripTimeline dailyTrip, String[] idForExtraValue) {
    // Every put into the map happens after the JSON is built, so a JSONException leaves the
    // returned map empty rather than partly filled.
    HashMap<String, String> map = new HashMap<>();
    try {
      JSONArray jArray = new JSONArray();
      JSONObject jObject = new JSONObject();

      jObject.put("daily_trip_id", dailyTrip.getDailyTripId());
      jObject.put("stay_type", dailyTrip.getStayType());

      JSONObject jMeals = new JSONObject();
      // Each meal id maps to the current value of its availability flag; a null meal list still
      // sends "meals" as an empty object.
      if (dailyTrip.getMeals() != null) {
        for (DATripTimeline.Meal meal : dailyTrip.getMeals()) {
          jMeals.put(meal.getId(), meal.isAvail().get());
        }
      }
      jObject.put("meals", jMeals);

      // Only index 1 is read and must hold a JSON object string, so the array needs at least two
      // elements; a string that is not valid JSON throws JSONException and yields the empty map.
      if (idForExtraValue != null && idForExtraValue[1] != null) {
        jObject.put("extra_information_dict", new JSONObject(idForExtraValue[1]));
      }

      // The server receives the entry as a JSON array string with exactly one element.
      jArray.put(jObject);

      map.put("container", appId);
      map.put("resource_id", accessToken);
      map.put("data", jArray.toString());
    } catch (JSONException ignored) {
    }
    return map;
  }

  /**
   * A City model is always attached, even when the city key is absent; its id and name then come
   * from the helpers' fallbacks.
   */
  private static DATripTimeline parseTimeline(JSONObject jsonData, DAConfigRes daConfigRes) {
    DATripTimeline dailyTripTimeLine = new DATripTimeline();

    JSONObject city = CommonUtils.jsonObjectOrNull(jsonData, "city");
    DATripTimeline.City cityModel = new DATripTimeline.City();
    cityModel.setId(CommonUtils.jsonIntOrZero(city, "id"));
    cityModel.setName(CommonUtils.jsonStringOrNull(city, "name"));

    List<DATripTimeline.Meal> meals = new ArrayList<>();

    JSONObject mealsJson = CommonUtils.jsonObjectOrNull(jsonData, "meals");
    if (mealsJson != null) {
      List<String> names = CommonUtils.jsonKeys(mealsJson);

      // Each key of the meals object becomes one Meal. The name is looked up by id in daConfigRes,
      // so daConfigRes must be non-null whenever meals is present.
      for (String v : names) {
        DATripTimeline.Meal meal = new DATripTimeline.Meal();
        meal.setId(v);
        meal.setName(daConfigRes.getMealIds().get(v));
        boolean mealAval = CommonUtils.jsonBooleanOrTrue(mealsJson, v);
        // The ObservableBoolean wrapper is what buildTimelinePayload later reads with
        // isAvail().get().
        meal.setAvail(new ObservableBoolean(mealAval));
        meals.add(meal);
      }
    }

    dailyTripTimeLine.setCity(cityModel);
    dailyTripTimeLine.setMeals(meals);

    // Each of the three hour totals passes through roundDouble with the argument 1 before it is
    // stored.
    double totalHours = CommonUtils.roundDouble(CommonUtils.jsonDoubleOrZero(jsonData, "total_hours"), 1);
    double journeyHours = CommonUtils.roundDouble(CommonUtils.jsonDoubleOrZero(jsonData, "journey_hours"), 1);
    double stayHours = CommonUtils.roundDouble(CommonUtils.jsonDoubleOrZero(jsonData, "stay_hours"), 1);

    dailyTripTimeLine.setTotalHours(totalHours);
    dailyTripTimeLine.setJourneyHours(journeyHours);
    dailyTripTimeLine.setStayHours(stayHours);
    dailyTripTimeLine
        .setDailyTripId(CommonUtils.jsonLongOrZero(jsonData, "daily_trip_id"));
    dailyTripTimeLine
        .setStayType(CommonUtils.jsonStringOrNull(jsonData, "stay_type"));
    dailyTripTimeLine
        .setTravelDate(CommonUtils.jsonStringOrNull(jsonData, "travel_date"));

    // The extra-field list is set only when extra_fields exists; otherwise the model keeps its own
    // default for it.
    JSONObject extraFieldsJson = CommonUtils.jsonObjectOrNull(jsonData, "extra_fields");
    if (extraFieldsJson != null) {
      Iterator<String> iter = extraFieldsJson.keys();

      List<ExtraFieldModel> extraFieldModelList = new ArrayList<>();

      while (iter.hasNext()) {
        String extraField = iter.next();
        // An entry whose value is not a JSON object gives a null value here, and the field is
        // still added with only its name taken from the key.
        JSONObject value = CommonUtils.jsonObjectOrNull(extraFieldsJson, extraField);

        ExtraFieldModel extraFieldModel = new ExtraFieldModel();

        extraFieldModel.setName(extraField);

        extraFieldModel.setFieldId(CommonUtils.jsonStringOrNull(value, "field_id"));
        extraFieldModel.setFieldType(CommonUtils.jsonStringOrNull(value, "field_type"));
        extraFieldModel.setIndexNumber(CommonUtils.jsonIntOrZero(value, "index_number"));
        extraFieldModel.setFieldValue(CommonUtils.jsonStringOrNull(value, "field_value"));
        extraFieldModel.setNameType(CommonUtils.jsonStringOrNull(value, "name_type"));
        extraFieldModel.setInvisible(CommonUtils.jsonBooleanOrTrue(value, "is_invisible"));

        extraFieldModelList.add(extraFieldModel);
      }
      dailyTripTimeLine.setExtraFieldModels(extraFieldModelList);
    }
    return dailyTripTimeLine;
  }

  /**
   * A JSONException from any element is caught and that element is skipped, so the result can be
   * shorter than the input and positions need not line up with it.
   */
  public static List<DATripTimeline> parseTimelines(JSONArray daTripTimeLines, DAConfigRes daConfigRes) {
    List<DATripTimeline> list = new ArrayList<>();

    for (int i = 0; i < daTripTimeLines.length(); i++) {
      try {
        JSONObject singleObject = daTripTimeLines.getJSONObject(i);
        DATripTimeline timelineObject = parseTimeline(singleObject,
            daConfigRes);
        list.add(timelineObject);
      } catch (JSONException ignored) {
      }
    }

    return list;
  }
}
