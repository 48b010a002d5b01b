/*
 * Plain holder for a dependency: an id, a name, a field and a list of field keys. The setters
 * store the list reference as given and the getter returns that same list.
 */
package com.melrodex.network.retrofit.extrafieldmodel;

import java.util.ArrayList;

public class IsDependentOn {
    private String field;
    private ArrayList<String> field_key;
    private int id;
    private String name;

    public String getField() {
        return this.field;
    }

    public ArrayList<String> getField_key() {
        return this.field_key;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setField_key(ArrayList<String> field_key) {
        this.field_key = field_key;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
