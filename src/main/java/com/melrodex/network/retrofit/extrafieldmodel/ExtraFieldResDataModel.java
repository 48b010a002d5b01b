/*
 * Holds the list of extra field definitions from a response payload; the list starts empty rather
 * than null.
 */
package com.melrodex.network.retrofit.extrafieldmodel;

import com.melrodex.models.ExtraFieldModel;

import java.util.ArrayList;

public class ExtraFieldResDataModel {
    ArrayList<ExtraFieldModel> struct_details = new ArrayList<>();

    public ArrayList<ExtraFieldModel> getStruct_details() {
        return struct_details;
    }

    public void setStruct_details(ArrayList<ExtraFieldModel> struct_details) {
        this.struct_details = struct_details;
    }
}
