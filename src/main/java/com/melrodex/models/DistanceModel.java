/*
 * Plain mutable holder pairing a list of DistanceItems with a string value and an editable flag;
 * it does no parsing, and items and value stay null until their setters run.
 */
package com.melrodex.models;

import java.util.ArrayList;

public class DistanceModel {

    private ArrayList<DistanceItems> items;
    private String value;
    private boolean isEditable;

    public ArrayList<DistanceItems> getItems() {
        return items;
    }

    public String getValue() {
        return value;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) { isEditable = editable; }

    public void setItems(ArrayList<DistanceItems> items) {
        this.items = items;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
