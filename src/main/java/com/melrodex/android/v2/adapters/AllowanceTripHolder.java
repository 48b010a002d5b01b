/*
 * Holds one AllowanceTripDetails reference, set through a constructor visible only inside this
 * package.
 */
package com.melrodex.android.v2.adapters;

import com.melrodex.models.AllowanceTripDetails;

public class AllowanceTripHolder {

    AllowanceTripDetails tripDetails;

    AllowanceTripHolder(AllowanceTripDetails tripDetails){

        this.tripDetails = tripDetails;
    }
}
