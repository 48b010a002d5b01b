/*
 * Runs a traveller user search and keeps the parsed results. fetchTravellers starts a
 * UserSearchRequest with id 71 and itself as the listener; onItemChanged gets the response,
 * rebuilds the travellers list and notifies the TravellerCallback. The callback is also cast to
 * Activity for the request and for toasts, so it must be an Activity.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;

import com.melrodex.models.TravellerModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.UserSearchRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravellerPresenter implements TravellerView, ItemChangeListener {

    ArrayList<TravellerModel> travellers = new ArrayList<>();
    boolean isPrimary = false;
    TravellerCallback listener;

    TravellerPresenter(TravellerCallback listener, boolean isPrimary) {
        this.isPrimary = isPrimary;
        this.listener = listener;
    }

    @Override
    public void fetchTravellers(String query) {
        // isPrimary picks between two UserSearchRequest constructors; the non-primary one passes
        // an extra true flag.
        if (isPrimary)
            new UserSearchRequest((Activity) listener, this, 71, query);
        else
            new UserSearchRequest((Activity) listener, this, 71, query, true);
    }

    @Override
    public ArrayList<TravellerModel> getTravellers() {
        return travellers;
    }

    @Override
    public void start() {

    }

    @Override
    public void onItemChanged(Object item, int id) {
        ApiResponse response = (ApiResponse) item;
        // Responses with another id or a status other than 200 are ignored: the list keeps its
        // contents and the callback is not fired.
        if( id == 71 && response.getStatusCode() == 200) {
            travellers.clear();
            try {
                // The body is read first as a JSON array of user objects; if that fails, it is
                // read as an object whose user_details map is keyed by user, and each key is
                // passed to TravellerModel with its object.
                JSONArray searchResultsArray = new JSONArray(response.getResponseBody());
                for (int index = 0; index < searchResultsArray.length(); index++) {
                    JSONObject userSearchJsonObject = searchResultsArray.getJSONObject(index);
                    travellers.add(TravellerModel.getTraveller(userSearchJsonObject));
                }

            } catch (JSONException e) {
                // search results keyed by user
                try {
                    JSONObject searchResultsObject = new JSONObject(response.getResponseBody());
                    JSONObject usersObject = CommonUtils.jsonObjectOrNull(searchResultsObject, "user_details");
                    for (Iterator<String> iterator = usersObject.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        JSONObject userObject = CommonUtils.jsonObjectOrNull(usersObject, key);
                        travellers.add(TravellerModel.getTraveller(userObject, key));
                    }

                } catch (Exception je) {
                    // A failed second parse shows a toast, but the callback below still fires with
                    // whatever was added.
                    UiUtils.showToast((Activity) listener, "Unable to read the traveller search results.");
                }

            }

            listener.onTravellersLoaded();
        }
    }
}
