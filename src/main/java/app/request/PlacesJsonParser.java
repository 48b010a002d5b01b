package app.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a places search answer ({"results":[{"name","vicinity","geometry":{"location":{"lat",
 * "lng"}}}]}) into one map per place with the keys place_name, vicinity, lat and lng. A place that
 * lacks any of them is skipped; an answer that is not JSON gives an empty list.
 */
class PlacesJsonParser {

    public List<HashMap<String, String>> parse(String json) {
        List<HashMap<String, String>> places = new ArrayList<>();
        JSONArray results;
        try {
            results = new JSONObject(json).getJSONArray("results");
        } catch (JSONException | NullPointerException e) {
            return places;
        }
        for (int i = 0; i < results.length(); i++) {
            try {
                JSONObject place = results.getJSONObject(i);
                JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
                HashMap<String, String> item = new HashMap<>();
                item.put("place_name", place.getString("name"));
                item.put("vicinity", place.getString("vicinity"));
                item.put("lat", location.getString("lat"));
                item.put("lng", location.getString("lng"));
                places.add(item);
            } catch (JSONException e) {
            }
        }
        return places;
    }
}
