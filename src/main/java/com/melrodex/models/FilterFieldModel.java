/*
 * Describes one filter field read from JSON, along with its choices and the user's current picks,
 * and carries it between Android components as a Parcelable. getFieldArrayListFromJSONArray turns
 * an array of field objects into models through getModelFromJSON. setValues later fills the choice
 * list from key/value pairs and sorts it. The choice list is held twice, as fieldsList and a
 * shallow clone, and both share the same Fields objects. writeToParcel and the Parcel constructor
 * must handle fields in the same order.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterFieldModel implements Parcelable {

    private String id;
    private String url;
    private String name;
    private String type;
    private String selection = "";
    private ArrayList<Fields> fieldsList;
    /**
     * Shallow clone of fieldsList, refreshed by setFieldsList, setValues and the Parcel
     * constructor; it is never written to the parcel itself.
     */
    private ArrayList<Fields> fieldsListCopy;
    private String selectionsDisplayString;
    private String behaviour;
    private String value;
    /**
     * These three default to empty JSON, and these defaults are what remain if parsing them back
     * from a parcel fails.
     */
    private JSONArray values = new JSONArray();
    private JSONObject dates = new JSONObject();
    private JSONArray selections = new JSONArray();
    /**
     * Not written to the parcel, so a rebuilt model has this empty default.
     */
    private String choiceSearchText = "";

    public FilterFieldModel() {
    }

    protected FilterFieldModel(Parcel in) {
        id = in.readString();
        url = in.readString();
        name = in.readString();
        type = in.readString();
        selection = in.readString();
        fieldsList = in.createTypedArrayList(Fields.CREATOR);
        // The copy is not in the parcel; it is rebuilt here as a shallow clone that shares its
        // Fields objects with fieldsList.
        if (fieldsList != null) fieldsListCopy = (ArrayList<Fields>) fieldsList.clone();
        selectionsDisplayString = in.readString();
        behaviour = in.readString();
        value = in.readString();
        // Parsed in write order; if one string fails to parse, the members after it keep their
        // empty defaults.
        try {
            values = new JSONArray(in.readString());
            dates = new JSONObject(in.readString());
            selections = new JSONArray(in.readString());
        }
        catch (JSONException ignore) {

        }
    }

    public static final Creator<FilterFieldModel> CREATOR = new Creator<FilterFieldModel>() {
        @Override
        public FilterFieldModel createFromParcel(Parcel in) {
            return new FilterFieldModel(in);
        }

        @Override
        public FilterFieldModel[] newArray(int size) {
            return new FilterFieldModel[size];
        }
    };

    /**
     * A field named "search" in any case is moved to the front; with several, the last one ends up
     * first. An entry without meta_id or display_name is left out. A non-object element stops the
     * loop, and the list built so far is returned.
     */
    public static ArrayList<FilterFieldModel> getFieldArrayListFromJSONArray(JSONArray filterListObject){
        ArrayList<FilterFieldModel> filterList = new ArrayList<>();
        try {
            for(int i=0;i<filterListObject.length();i++){
                FilterFieldModel filterFieldModel = getModelFromJSON(filterListObject.getJSONObject(i));

                // A failed getModelFromJSON leaves the name null, and that is how incomplete
                // entries are recognised here.
                if (filterFieldModel.getName() == null) continue;
                if (filterFieldModel.getName().equalsIgnoreCase("search")) {
                    // Inserting at index 0 pushes earlier search fields back, e.g. search A then
                    // search B gives B, A, then the rest in input order.
                    filterList.add(0, filterFieldModel);
                } else {
                    filterList.add(filterFieldModel);
                }


            }
        }catch (JSONException ignored){
        }
        return filterList;
    }

    /**
     * Copies meta_id, display_name and field_type with strict getString, then url and behaviour
     * through the helper. A missing required key throws and stops the copying at that point, so
     * later members stay unset; the partly filled model is still returned.
     */
    public static FilterFieldModel getModelFromJSON(JSONObject filterObject){

        FilterFieldModel filterFieldModel = new FilterFieldModel();

        try {
            filterFieldModel.setId(filterObject.getString("meta_id"));
            filterFieldModel.setName(filterObject.getString("display_name"));
            filterFieldModel.setType(filterObject.getString("field_type"));
            filterFieldModel.setUrl(MelrodexUtils.jsonStringOrNull(filterObject,"url"));
            filterFieldModel.setBehaviour(MelrodexUtils.jsonStringOrNull(filterObject,"behaviour"));
            // The singleselect default is reached only when all three required keys were present.
            if(filterFieldModel.getBehaviour() == null) filterFieldModel.setBehaviour("singleselect");
        }catch (JSONException ignored){

        }

        return filterFieldModel;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public String getBehaviour() {
        return behaviour;
    }

    public String getChoiceSearchText() {
        return choiceSearchText;
    }

    public JSONObject getDates() {
        // Replaces a null set through setDates with an empty object and keeps it, so later callers
        // get the same instance.
        if (dates == null) {
            dates = new JSONObject();
        }
        return dates;
    }

    public ArrayList<Fields> getFieldsList() {
        // The empty list returned here is not stored, so adding to it does not change the model.
        if (fieldsList == null) return new ArrayList<>();
        return fieldsList;
    }

    public ArrayList<Fields> getFieldsListCopy() {
        return fieldsListCopy;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSelection() {
        return selection;
    }

    public JSONArray getSelections() {
        // Unlike getDates, this fallback is not stored in the field.
        if (selections == null) return new JSONArray();
        return selections;
    }

    public String getSelectionsDisplayString() {
        return selectionsDisplayString;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getValue() {
        return value;
    }

    public JSONArray getValues() {
        return values;
    }

    public void setBehaviour(String behaviour) {
        this.behaviour = behaviour;
    }

    public void setChoiceSearchText(String choiceSearchText) {
        this.choiceSearchText = choiceSearchText;
    }

    public void setDates(JSONObject dates) {
        this.dates = dates;
    }

    /**
     * list must not be null, because clone is called on it. The copy is shallow, so a change to a
     * Fields selection flag shows through both lists.
     */
    public void setFieldsList(ArrayList<Fields> list) {
        this.fieldsList = list;
        fieldsListCopy = (ArrayList<Fields>) fieldsList.clone();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public void setSelections(JSONArray selections) {
        this.selections = selections;
    }

    public void setSelectionsDisplayString(String selectionsDisplayString) {
        this.selectionsDisplayString = selectionsDisplayString;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Replaces the choice list entirely from values; values must not be null because its length is
     * read. Each element needs both key and value strings; an element missing either, or not an
     * object, is skipped and the loop goes on.
     */
    public void setValues(JSONArray values) {
        this.values = values;

        fieldsList = new ArrayList<>();

        for(int j = 0; j<values.length() ; j++){
            try {
                JSONObject choiceJsonObj = values.getJSONObject(j);
                FilterFieldModel.Fields choice = new Fields();
                choice.setId(choiceJsonObj.getString("key"));
                choice.setName(choiceJsonObj.getString("value"));
                fieldsList.add(choice);
            } catch (JSONException ignored) {
            }
        }

        // Sort list alphabetically based on choice name
        Collections.sort(fieldsList, new Comparator<Fields>() {
            @Override
            public int compare(Fields o1, Fields o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        // The copy is taken after sorting, so both lists start in the same order.
        fieldsListCopy = (ArrayList<Fields>) fieldsList.clone();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(selection);
        dest.writeTypedList(fieldsList);
        dest.writeString(selectionsDisplayString);
        dest.writeString(behaviour);
        dest.writeString(value);
        // The JSON members are sent as text and reparsed on the receiving side.
        dest.writeString(values.toString());
        dest.writeString(dates.toString());
        dest.writeString(selections.toString());
    }

    /**
     * One choice of a filter field: the id comes from the JSON key, the name from the JSON value,
     * and the selection flag is set by callers.
     */
    public static class Fields implements Parcelable{

        private String id;
        private String name;
        private boolean isSelected;

        public Fields() {
        }

        protected Fields(Parcel in) {
            id = in.readString();
            name = in.readString();
            // The flag travels as one byte, 1 for true and 0 for false, matching writeToParcel.
            isSelected = in.readByte() != 0;
        }

        public static final Creator<Fields> CREATOR = new Creator<Fields>() {
            @Override
            public Fields createFromParcel(Parcel in) {
                return new Fields(in);
            }

            @Override
            public Fields[] newArray(int size) {
                return new Fields[size];
            }
        };

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeByte((byte) (isSelected ? 1 : 0));
        }
    }

}
