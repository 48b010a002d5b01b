/*
 * Reads one page of a paged response, an object with an integer count and a result holding a JSON
 * array, and advances the caller's Pagination in place.
 */
package api.parser;

import com.melrodex.models.Pagination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageResultParser {

	public static JSONArray parseResultPage(String result, Pagination pagination) {
		JSONArray jsonArray = null;

		try {
			JSONObject countObject = new JSONObject(result);
			final int count = countObject.getInt("count");
			String resultArray = countObject.getString("result");

			JSONArray resultPage = null;
			try {
				if (resultArray != null) {
					
					resultPage = new JSONArray(resultArray);
					
					// The start index moves past the items just received; for example, a start of
					// 20 plus a page of 10 gives 30 for the next request.
					int newStartIndex = pagination.getStartIndex() + resultPage.length();
					pagination.setStartIndex(newStartIndex);
				}
			} catch (JSONException e) {
			}

			jsonArray = resultPage;
			// The total is set even when the inner array parse failed. It is not set when count or
			// result is absent, and in that case the return value is also null.
			pagination.setTotal(count);

		} catch (JSONException e) {
		}

		return jsonArray;
	}

}
