/*
 * Startable contract for fetching travellers by search query and reading back the loaded list.
 */
package com.melrodex.android.v2.activity;

import com.melrodex.models.TravellerModel;
import com.melrodex.utils.Startable;

import java.util.ArrayList;

public interface TravellerView extends Startable {

    void fetchTravellers(String query);
    ArrayList<TravellerModel> getTravellers();
}
