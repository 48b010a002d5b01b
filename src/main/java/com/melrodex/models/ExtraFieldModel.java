/*
 * Parses JSON field definitions into ExtraFieldModel objects, passes them between Android
 * components as Parcelables, and works out how fields depend on one another. The string-based list
 * builders and getExtraFieldsMap each call getModelFromJSON once per array element, and several
 * results are sorted by index_number through INDEX_ORDER. Dependencies come from three parts of
 * each field: the is_dependent_on object (a field name, a parent id and field_key values), the
 * guardian id array kept in children, and the is_expression object, whose composite or expression
 * tokens are split into arrays. The static dependency helpers build maps or lists from a full list
 * of models; recursiveAddChildren and getNativeSortedListDependentMap also shrink a shared
 * id-to-model map as they move children, so a moved child is not filed again. The inner
 * Attachments class holds attachment limits and bill lists for one field and is parceled inside
 * its owning model.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melrodex.network.retrofit.extrafieldmodel.IsDependentOn;
import com.melrodex.utils.MelrodexUtils;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from getModelFromJSON, from a Parcel, or from the no-argument constructor plus
 * setters. The Gson-annotated fields share JSON keys with the plain fields that getModelFromJSON
 * fills. For example, 'values' lands in valueS as a string, while valuesObject stays unset on that
 * path.
 */
public class ExtraFieldModel implements Parcelable, Serializable {

    @SerializedName("name_type")
    private String nameType;

    @SerializedName("name")
    private String name;

    /**
     * Holds the 'values' key as an untyped value. getModelFromJSON leaves it unset and stores the
     * same key as text in valueS instead.
     */
    @SerializedName("values")
    private Object valuesObject;

    /**
     * Not filled by getModelFromJSON; it travels through the parcel as the last string written.
     */
    private String fieldValue;

    @SerializedName("is_expression")
    private Object is_expressionObject;


    /**
     * List form of the 'guardian' key. The dependency helpers read the JSONArray in children
     * instead, which getModelFromJSON fills from the same key.
     */
    @SerializedName("guardian")
    ArrayList<String> guardian;

    /**
     * Copy of the dependency's 'field' value, set only when getModelFromJSON finds an
     * is_dependent_on object, so it stays null otherwise.
     */
    private String dependentType;

    /**
     * Raw 'values' JSON text. The searchable getExtraFieldsList overload expects it to be a JSON
     * object mapping option keys to option names.
     */
    private String valueS;
    /**
     * Options rebuilt from valueS by the searchable getExtraFieldsList overload, as an array of
     * objects with key, name and selected set to false.
     */
    private String valuesGA;
    private ArrayList<String> valuesList;
    /**
     * The 'is_dependent_on' object. The helpers read 'field' (the name this field is grouped
     * under), 'id' (the parent field id) and 'field_key' (the parent values for which
     * getNativeDependentList includes this field).
     */
    private JSONObject dependentOn;
    /**
     * The 'is_expression' object. Its 'composite' or 'expression' key holds a comma-separated
     * token list, and its other keys map each token to the name under which getConcatDepMap and
     * getExpressionDepMap file this field.
     */
    private JSONObject expression;

    @SerializedName("is_dependent_on")
    private IsDependentOn is_dependent_on;

    /**
     * Tokens from splitting the composite string on commas. Parenthesis tokens stay in the array
     * and are skipped by getConcatDepMap.
     */
    private String[] compositeArray;
    /**
     * Tokens from the expression string, set only when the expression object has no composite key.
     */
    private String[] exressionArray;

    @SerializedName("regex_json")
    private Object regexJSONObject;

    @SerializedName("max_attachment")
    private int maxAttachments;

    /**
     * Sort key for INDEX_ORDER and the comparator after it. It stays 0 when index_number is
     * missing or is not an integer.
     */
    @SerializedName("index_number")
    private int indexNumber;

    /**
     * Field ids from the 'guardian' array. recursiveAddChildren and
     * getNativeSortedListDependentMap treat them as this field's children and move them into this
     * field's group.
     */
    private JSONArray children;

    /**
     * Parsed 'regex_json' object. It travels through the parcel as its string form.
     */
    private JSONObject regexJSON;
    /**
     * format, toDate and fromDate are read from the expression object only when it has neither a
     * composite nor an expression list.
     */
    private String format;
    private String toDate;
    private String fromDate;

    @SerializedName("field_id")
    private String fieldId;

    @SerializedName("content_type")
    private String contentType;

    @SerializedName("is_mandate")
    private boolean mandate;

    @SerializedName("res_owner_editable")
    private boolean isEditable;

    /**
     * Forced to true by getModelFromJSON whenever the expression has a composite or expression
     * list, which overrides is_hidden.
     */
    @SerializedName("is_hidden")
    private boolean hidden;

    @SerializedName("default_selected_value")
    private String defaultValue;

    @SerializedName("field_type")
    private String fieldType;

    @SerializedName("which_type")
    private String whichType;

    /**
     * An invisible field is never returned by getNativeDependentList, or by getParentDependentList
     * when a selectedName is given.
     */
    @SerializedName("is_invisible")
    private boolean invisible;

    @SerializedName("is_searchable")
    private boolean is_searchable;

    @SerializedName("unique_user")
    private boolean uniqueUSer;

    @SerializedName("unique_org")
    private boolean uniqueOrg;

    @SerializedName("parent_map_id")
    private String parentMapId;



    public ExtraFieldModel(){}



    /**
     * Reads in exactly the order writeToParcel writes. Each JSON value arrives as a string; a null
     * or unparsable string leaves the field null instead of failing the whole read.
     */
    protected ExtraFieldModel(Parcel in) {
        key = in.readString();
        fieldId = in.readString();
        nameType = in.readString();
        name = in.readString();
        valueS = in.readString();
        valuesGA = in.readString();
        valuesList = in.createStringArrayList();
        contentType = in.readString();
        mandate = in.readByte() != 0;
        maxAttachments = in.readInt();
        // The flag byte tells whether an Attachments block follows. Reading the block without
        // checking the flag would shift every later field.
        attachments = in.readByte() != 0 ? new Attachments(in) : null;
        isEditable = in.readByte() != 0;
        hidden = in.readByte() != 0;
        indexNumber = in.readInt();
        dependentType = in.readString();

        // A JSONException here is swallowed, so dependentOn stays null and reading continues with
        // defaultValue.
        try {
            String tempJSONParse = in.readString();
            if (tempJSONParse != null)
                dependentOn = new JSONObject(tempJSONParse);
        } catch (JSONException e) {
        }

        defaultValue = in.readString();
        try {
            String tempJSONParse = in.readString();
            if (tempJSONParse != null)
                children = new JSONArray(tempJSONParse);
        } catch (JSONException e) {
        }


        try {
            String tempJSONParse = in.readString();
            if (tempJSONParse != null)
                regexJSON = new JSONObject(tempJSONParse);
        } catch (JSONException e) {
        }

        fieldType = in.readString();
        whichType = in.readString();
        invisible = in.readByte() != 0;
        is_searchable = in.readByte() != 0;
        try {
            String tempJSONParse = in.readString();
            if (tempJSONParse != null)
                expression = new JSONObject(tempJSONParse);
        } catch (JSONException e) {
        }

        compositeArray = in.createStringArray();
        exressionArray = in.createStringArray();
        uniqueUSer = in.readByte() != 0;
        uniqueOrg = in.readByte() != 0;
        parentMapId = in.readString();
        fieldValue = in.readString();
    }

    /**
     * Android uses this to rebuild models, and arrays of them, from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<ExtraFieldModel> CREATOR = new Parcelable.Creator<ExtraFieldModel>() {
        @Override
        public ExtraFieldModel createFromParcel(Parcel in) {
            return new ExtraFieldModel(in);
        }

        @Override
        public ExtraFieldModel[] newArray(int size) {
            return new ExtraFieldModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Builds a reverse index from each name that a composite expression references to the ids of
     * the fields that use it. For each item that has both an expression and a compositeArray,
     * every token is looked up in the expression, and the value found becomes the map key.
     * Example: composite 'a,b' with a='101' and b='102' on field F5 gives 101->[F5] and 102->[F5];
     * a field F6 that also uses 'a' makes 101->[F5,F6]. A token repeated within one item adds that
     * item's id twice.
     */
    public static HashMap<String, ArrayList<String>> getConcatDepMap(ArrayList<ExtraFieldModel> data) {

        HashMap<String, ArrayList<String>> dependentMap = new HashMap<String, ArrayList<String>>();

        for (ExtraFieldModel item : data) {

            // Null entries in the list are skipped rather than failing the whole build.
            if (item == null) {
                continue;
            }
            String[] mapValues = item.getCompositeArray();
            if (item.getExpression() != null && mapValues != null) {
                for (int j = 0; j < mapValues.length; j++) {
                    String key = mapValues[j];
                    // Grouping tokens carry no key in the expression, so they are skipped before
                    // the lookup.
                    if (key.equals("(") || key.equals(")"))
                        continue;
                    String keyName = MelrodexUtils.jsonStringOrNull(item.getExpression(), key);
                    if (keyName == null) continue;
                    if (dependentMap.containsKey(keyName)) {
                        dependentMap.get(keyName).add(item.getFieldId());
                    } else {
                        ArrayList<String> dependentList = new ArrayList<String>();
                        dependentList.add(item.getFieldId());
                        dependentMap.put(keyName, dependentList);
                    }
                }


            }
        }

        return dependentMap;
    }

    /**
     * Maps each field id to a key of its expression other than 'composite'. When an expression has
     * several such keys, the last one its iterator yields overwrites the rest. Every item must be
     * non-null and have a non-null expression, since keys() is called directly.
     */
    public static HashMap<String, String> getConcatKeyMap(ArrayList<ExtraFieldModel> data){
        HashMap<String, String>concatMap = new HashMap<String, String>();


        for (ExtraFieldModel item : data) {
            Iterator<String>itr=  item.getExpression().keys();
            while(itr.hasNext()){
                String key = itr.next();
                if(key.equals("composite")) continue;
                concatMap.put(item.getFieldId(),key);
            }

       }
        return concatMap;
    }

    /**
     * Returns null, not an empty list, when subArray is null or empty. Otherwise it picks the
     * models whose ids appear in subArray and sorts them by ascending index. Ids missing from
     * effullist are skipped, and an id listed twice adds its model twice. When effullist has
     * duplicate ids, the later model wins in the lookup map.
     */
    public static ArrayList<ExtraFieldModel> getEFSubList(ArrayList<ExtraFieldModel> effullist, JSONArray subArray) {

        if (subArray == null || subArray.length() == 0) {
            return null;
        }
        HashMap<String, ExtraFieldModel> fullMap = new HashMap<String, ExtraFieldModel>();
        for (int i = 0; i < effullist.size(); i++) {
            fullMap.put(effullist.get(i).getFieldId(), effullist.get(i));
        }

        ArrayList<ExtraFieldModel> subList = new ArrayList<ExtraFieldModel>();
        for (int j = 0; j < subArray.length(); j++) {

            try {
                if (fullMap.containsKey(subArray.getString(j))) {
                    subList.add(fullMap.get(subArray.getString(j)));
                }
            } catch (JSONException e) {
            }
        }

        // Collections.sort is stable, so models with equal indexes keep the order in which
        // subArray listed them.
        Collections.sort(subList, INDEX_ORDER);

        return subList;
    }


    /**
     * Same selection and sort as the list overload, but ids are looked up in a map the caller
     * already built, so duplicate ids were resolved when that map was filled.
     */
    public static ArrayList<ExtraFieldModel> getEFSubList(HashMap<String, ExtraFieldModel> effullist, JSONArray subArray) {

        if (subArray == null || subArray.length() == 0) {
            return null;
        }

        ArrayList<ExtraFieldModel> subList = new ArrayList<ExtraFieldModel>();
        for (int j = 0; j < subArray.length(); j++) {

            try {
                if (effullist.containsKey(subArray.getString(j))) {
                    subList.add(effullist.get(subArray.getString(j)));
                }
            } catch (JSONException e) {
            }
        }

        Collections.sort(subList, INDEX_ORDER);

        return subList;
    }

    /**
     * Same reverse index as getConcatDepMap, built from exressionArray instead of compositeArray.
     * A model parsed by getModelFromJSON fills only one of the two arrays, so it contributes to
     * only one of the two maps.
     */
    public static HashMap<String, ArrayList<String>> getExpressionDepMap(ArrayList<ExtraFieldModel> data) {

        HashMap<String, ArrayList<String>> dependentMap = new HashMap<String, ArrayList<String>>();
        for (ExtraFieldModel item : data) {

            if (item == null) {
                continue;
            }
            String[] mapValues = item.getExressionArray();
            if (item.getExpression() != null && mapValues != null) {
                for (int j = 0; j < mapValues.length; j++) {
                    String key = mapValues[j];
                    if (key.equals("(") || key.equals(")"))
                        continue;

                    String keyName = MelrodexUtils.jsonStringOrNull(item.getExpression(), key);
                    if (keyName == null) continue;
                    if (dependentMap.containsKey(keyName)) {
                        dependentMap.get(keyName).add(item.getFieldId());
                    } else {
                        ArrayList<String> dependentList = new ArrayList<String>();
                        dependentList.add(item.getFieldId());
                        dependentMap.put(keyName, dependentList);
                    }
                }


            }
        }

        return dependentMap;
    }

    /**
     * Sorts by ascending indexNumber and reports ties as equal. Comparing with < and == instead of
     * subtracting avoids int overflow at extreme indexes. Example: indexes 4, 1, 4 sort to 1, 4,
     * 4, and the two 4s keep their input order because Collections.sort is stable.
     */
    public static final Comparator<ExtraFieldModel> INDEX_ORDER =
            new Comparator<ExtraFieldModel>() {
                @Override
                public int compare(ExtraFieldModel e1, ExtraFieldModel e2) {
                    int index1 = e1.getIndexNumber();
                    int index2 = e2.getIndexNumber();
                    if (index1 < index2) {
                        return -1;
                    } else if (index1 == index2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            };

    /**
     * Fields named frequent_flyer_number are handled before index order: they sort after all other
     * fields and compare equal to each other. Both models need a
     * non-null name type, since equals is called on it.
     */
    public static final Comparator<ExtraFieldModel> EXTRAFIELD_INDEX_ORDER_AND_SECTION =
            new Comparator<ExtraFieldModel>() {
                @Override
                public int compare(ExtraFieldModel e1, ExtraFieldModel e2) {
                    int result = 0;
                    if (e1.getNameType().equals("frequent_flyer_number")) {
                        return e2.getNameType().equals("frequent_flyer_number") ? 0 : 1;
                    } else if (e2.getNameType().equals("frequent_flyer_number")) {
                        return -1;
                    }
                    // Past the special name, the order is the same ascending index rule as
                    // INDEX_ORDER.
                    int index1 = e1.getIndexNumber();
                    int index2 = e2.getIndexNumber();
                    if (index1 < index2) {
                        result = -1;
                    } else if (index1 == index2) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                    return result;
                }
            };

    /**
     * Sorts raw JSON objects rather than models, using INDEX_ORDER_OBJECT. A parse failure stops
     * collecting but still returns the objects gathered so far, sorted. An element that is not an
     * object ends the loop at that element.
     */
    public static JSONArray getExtraFieldsArray(String jsonString) {

        List<JSONObject> eflist = new ArrayList<JSONObject>();
        try {
            JSONArray eArray = new JSONArray(jsonString);
            for (int i = 0; i < eArray.length(); i++) {
                eflist.add(eArray.getJSONObject(i));

            }

        } catch (JSONException j) {

        }
        Collections.sort(eflist, INDEX_ORDER_OBJECT);
        return new JSONArray(eflist);

    }

    /**
     * Null input gives an empty list. getModelFromJSON catches its own JSONException, so only a
     * malformed outer array or a non-object element stops the loop, and the models built before it
     * are kept.
     */
    public static ArrayList<ExtraFieldModel> getExtraFieldsList(String jsonString) {
        ArrayList<ExtraFieldModel> extraFieldModelList = new ArrayList<ExtraFieldModel>();
        try {
            if (jsonString != null) {
                JSONArray eArray = new JSONArray(jsonString);
                for (int i = 0; i < eArray.length(); i++) {
                    ExtraFieldModel eModel = getModelFromJSON(eArray.getJSONObject(i));
                    extraFieldModelList.add(eModel);
                }
            }
        } catch (JSONException ex) {

        }
        Collections.sort(extraFieldModelList, INDEX_ORDER);

        return extraFieldModelList;
    }

    /**
     * Like the one-argument overload but sorted by the caller's comparator. For example,
     * EXTRAFIELD_INDEX_ORDER_AND_SECTION moves frequent_flyer_number fields to the end.
     */
    public static ArrayList<ExtraFieldModel> getExtraFieldsList(String jsonString, Comparator<ExtraFieldModel> compareIndex) {
        ArrayList<ExtraFieldModel> extraFieldModelList = new ArrayList<ExtraFieldModel>();
        try {
            if (jsonString != null) {
                JSONArray eArray = new JSONArray(jsonString);
                for (int i = 0; i < eArray.length(); i++) {
                    ExtraFieldModel eModel = getModelFromJSON(eArray.getJSONObject(i));
                    extraFieldModelList.add(eModel);
                }
            }
        } catch (JSONException ex) {

        }
        Collections.sort(extraFieldModelList, compareIndex);

        return extraFieldModelList;
    }

    /**
     * With isSearchable false, this returns exactly what the one-argument overload returns.
     * Otherwise each model's valueS, when present, is turned into valuesGA, and only models
     * flagged searchable are kept.
     */
    public static ArrayList<ExtraFieldModel> getExtraFieldsList(String jsonString, boolean isSearchable) {
        if (!isSearchable) {
            return getExtraFieldsList(jsonString);
        }
        ArrayList<ExtraFieldModel> extraFieldModelList = new ArrayList<ExtraFieldModel>();
        try {
            if (jsonString != null) {
                JSONArray eArray = new JSONArray(jsonString);
                for (int i = 0; i < eArray.length(); i++) {
                    ExtraFieldModel eModel = getModelFromJSON(eArray.getJSONObject(i));
                    if (eModel.getValueS() != null) {
                        // Example: valueS {'1':'Red','2':'Blue'} becomes an array of {key '1',
                        // name 'Red', selected false} and {key '2', name 'Blue', selected false}.
                        // If valueS is not a JSON object, the exception ends the whole loop, so
                        // that model and every later one are dropped.
                        JSONObject optionsOBJ = new JSONObject(eModel.getValueS());
                        JSONArray optionsArray = new JSONArray();
                        Iterator<String> iterator = optionsOBJ.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String name = optionsOBJ.getString(key);
                            JSONObject optionObj = new JSONObject();
                            optionObj.put("key", key);
                            optionObj.put("name", name);
                            optionObj.put("selected", false);
                            optionsArray.put(optionObj);
                        }
                        eModel.setValuesGA(optionsArray.toString());
                    }
                    // The options conversion runs before this check, so non-searchable models are
                    // converted and then discarded.
                    boolean isExtraFieldSearchable = eModel.is_searchable();
                    if (isExtraFieldSearchable) {
                        extraFieldModelList.add(eModel);
                    }
                }
            }
        } catch (JSONException ex) {

        }
        Collections.sort(extraFieldModelList, INDEX_ORDER);

        return extraFieldModelList;
    }

    /**
     * Sorts the given list in place and returns the same instance, so the caller's list is
     * reordered as well.
     */
    public static ArrayList<ExtraFieldModel> getExtraFieldsList(ArrayList<ExtraFieldModel> extraFieldModelList, Comparator<ExtraFieldModel> compareIndex) {
        Collections.sort(extraFieldModelList, compareIndex);
        return extraFieldModelList;
    }

    /**
     * Compares raw field objects by index_number. Example: an object with index_number '3' against
     * one with no index_number compares 3 with 0 and returns 1, so the object without an index
     * sorts first.
     */
    public static final Comparator<JSONObject> INDEX_ORDER_OBJECT =
            new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject j1, JSONObject j2) {
                    int index1 = 0;
                    int index2 = 0;

                    // an unparsable index counts as 0 for that object only
                    String in1 = MelrodexUtils.jsonStringOrNull(j1, "index_number");
                    if (in1 != null) {
                        try {
                            index1 = Integer.valueOf(in1);
                        } catch (Exception ex) {
                            index1 = 0;
                        }
                    }
                    String in2 = MelrodexUtils.jsonStringOrNull(j2, "index_number");
                    if (in2 != null) {
                        try {
                            index2 = Integer.valueOf(in2);
                        } catch (Exception ex) {
                            index2 = 0;
                        }
                    }
                    if (index1 < index2) {
                        return -1;
                    } else if (index1 == index2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            };
    /**
     * Keys each parsed model by field id, so a later element with the same id replaces the earlier
     * one. A model whose field_id could not be read has a null id and is stored under the null
     * key, which HashMap allows once. A malformed array stops filling but still returns the
     * entries added so far.
     */
    public static HashMap<String, ExtraFieldModel> getExtraFieldsMap(String jsonString) {
        HashMap<String, ExtraFieldModel> extraFieldModelMap = new HashMap<String, ExtraFieldModel>();
        try {
            if (jsonString != null) {
                JSONArray eArray = new JSONArray(jsonString);
                for (int i = 0; i < eArray.length(); i++) {
                    ExtraFieldModel eModel = getModelFromJSON(eArray.getJSONObject(i));
                    extraFieldModelMap.put(eModel.getFieldId(), eModel);
                }
            }
        } catch (JSONException e) {

        }
        return extraFieldModelMap;
    }


    /**
     * Maps a field id to a one-element list holding the 'tradeNam' value of that field's
     * expression, and leaves out fields without that value. Unlike getConcatDepMap, the key is the
     * field itself, not the referenced value.
     */
    public static HashMap<String, ArrayList<String>> getGSTINDependentMap(ArrayList<ExtraFieldModel> data) {

        HashMap<String, ArrayList<String>> dependentMap = new HashMap<String, ArrayList<String>>();

        for (ExtraFieldModel item : data) {

            if (item == null) {
                continue;
            }

            String keyName = MelrodexUtils.jsonStringOrNull(item.getExpression(), "tradeNam");
            if (keyName != null) {
                ArrayList<String> dependentList = new ArrayList<String>();
                dependentList.add(keyName);
                dependentMap.put(item.getFieldId(), dependentList);
            }
        }

        return dependentMap;
    }

    /**
     * Required keys are read with get calls that throw when a key is missing or has the wrong
     * type; optional keys go through the MelrodexUtils helpers. Any JSONException is logged and
     * the partly filled model is still returned. Setters run in order, so a missing 'content_type'
     * leaves field_id, name, name_type and values set, while mandate, editable, hidden, the index
     * and everything after stay at their defaults.
     */
    public static ExtraFieldModel getModelFromJSON(JSONObject jsonObject) {
        ExtraFieldModel eModel = new ExtraFieldModel();

        try {

            eModel.setFieldId(jsonObject.getString("field_id"));
            eModel.setName(jsonObject.getString("name"));
            eModel.setNameType(MelrodexUtils.jsonStringOrNull(jsonObject, "name_type"));
            eModel.setValueS(MelrodexUtils.jsonStringOrNull(jsonObject, "values"));
            eModel.setContentType(jsonObject.getString("content_type"));
            eModel.setMandate(jsonObject.getBoolean("is_mandate"));
            eModel.setEditable(jsonObject.getBoolean("res_owner_editable"));
            eModel.setHidden(jsonObject.getBoolean("is_hidden"));

            // A non-integer index_number is ignored, which leaves indexNumber at 0 without
            // aborting the rest of the parse.
            String indexInt = MelrodexUtils.jsonStringOrNull(jsonObject, "index_number");
            if (indexInt != null) {
                try {
                    eModel.setIndexNumber(Integer.valueOf(indexInt));
                } catch (Exception ex) {
                }
            }
            eModel.setMaxAttachments(jsonObject.getInt("max_attachment"));

            // dependentType is set only when a dependency object exists.
            JSONObject dependentOn = MelrodexUtils.jsonObjectOrNull(jsonObject, "is_dependent_on");
            eModel.setDependentOn(dependentOn);

            if (dependentOn != null) {
                eModel.setDependentType(MelrodexUtils.jsonStringOrNull(dependentOn, "field"));
            }

            eModel.setDefaultValue(MelrodexUtils.jsonStringOrNull(jsonObject, "default_selected_value"));
            // The 'guardian' array is stored in children, which the dependency helpers read as
            // this field's child ids.
            eModel.setChildren(MelrodexUtils.jsonArrayOrNull(jsonObject, "guardian"));
            eModel.setRegexJSON(MelrodexUtils.jsonObjectOrNull(jsonObject, "regex_json"));
            eModel.setFieldType(MelrodexUtils.jsonStringOrNull(jsonObject, "field_type"));

            eModel.setWhichType(MelrodexUtils.jsonStringOrNull(jsonObject, "which_type"));
            eModel.setIs_searchable(MelrodexUtils.jsonBooleanOrTrue(jsonObject, "is_searchable"));
            eModel.setInvisible(MelrodexUtils.jsonBooleanOrDefault(jsonObject, "is_invisible", false));
            eModel.setExpression(MelrodexUtils.jsonObjectOrNull(jsonObject, "is_expression"));
            // composite takes precedence over expression, and either one hides the field. The date
            // range and format are read from the same object only when neither list is present.
            if (eModel.getExpression() != null) {
                String composite = MelrodexUtils.jsonStringOrNull(eModel.getExpression(), "composite");
                String expression = MelrodexUtils.jsonStringOrNull(eModel.getExpression(), "expression");

                if (composite != null) {
                    eModel.setCompositeArray(composite.split(","));
                    eModel.setHidden(true);
                } else if (expression != null) {

                    eModel.setExressionArray(expression.split(","));
                    eModel.setHidden(true);
                }
                if (composite == null && expression == null) {
                    eModel.setFromDate(MelrodexUtils.jsonStringOrNull(eModel.getExpression(), "from_date"));
                    eModel.setToDate(MelrodexUtils.jsonStringOrNull(eModel.getExpression(), "to_date"));
                    eModel.setFormat(MelrodexUtils.jsonStringOrNull(eModel.getExpression(), "format"));
                }
            }
            eModel.setUniqueUSer(MelrodexUtils.jsonBooleanOrDefault(jsonObject, "unique_user", false));
            eModel.setUniqueOrg(MelrodexUtils.jsonBooleanOrDefault(jsonObject, "unique_org", false));

            eModel.setParentMapId(MelrodexUtils.jsonStringOrNull(jsonObject, "parent_map_id"));
        } catch (org.json.JSONException e) {
            // The failure is reported to the crash-logging helpers, and the caller still receives
            // the partly filled model.
            MelrodexUtils.logCrashlyticsEvent(Log.ERROR, "EF Parsing", "parsing the extra fields json", null);
            MelrodexUtils.logCrashlyticsException(e);
        }
        return eModel;
    }

    /**
     * Returns the selected model plus its descendants when the dependency on keyName is satisfied
     * by selectedName, and an empty list in every other case. The dependency object must carry a
     * 'field' value, since equals is called on it.
     */
    public static ArrayList<ExtraFieldModel>
    getNativeDependentList(ExtraFieldModel selectedEFModel,
                           String keyName, String selectedName, ArrayList<ExtraFieldModel> fullEFList) {
        ArrayList<ExtraFieldModel> finalList = new ArrayList<ExtraFieldModel>();

        if (selectedName == null) {
            return finalList; // return empty list
        }

        JSONObject dependent = selectedEFModel.getDependentOn();
        if (dependent == null) {
            return finalList; // return empty list
        }
        String dependenField = MelrodexUtils.jsonStringOrNull(dependent, "field");
        String dependentid = MelrodexUtils.jsonStringOrNull(dependent, "id");
        JSONArray dependentKeys = MelrodexUtils.jsonArrayOrNull(dependent, "field_key");
        // The result is empty when the dependency is on a different key, lists no field_key
        // values, or the field is invisible.
        if (!(dependenField.equals(keyName)) || dependentKeys == null || dependentKeys.length() <= 0 || selectedEFModel.isInvisible()) {
            return finalList; // return empty list
        }

        boolean keyFound = false; // checking whether dependentKeys contain the selected jsonkey
        // Example: field_key ['A','B'] with selectedName 'B' sets keyFound; selectedName 'C' would
        // leave the list empty.
        for (int i = 0; i < dependentKeys.length(); i++) {

            try {
                if (selectedName.equals(dependentKeys.getString(i))) {
                    keyFound = true;
                    break;
                }
            } catch (JSONException e) {
            }

        }


        // The selected model comes first, followed by its descendants in the depth-first order of
        // recursiveAddDependentChildren.
        if (keyFound) {
            finalList.add(selectedEFModel);
            recursiveAddDependentChildren(selectedEFModel, fullEFList, finalList);
        }

        return finalList;
    }

    /**
     * Groups models under the name of the value they depend on, and uses 'extraField' for models
     * with no dependency object. eFMap starts as an id index of all models. It shrinks as
     * recursiveAddChildren moves guardian children, so a child moved under its guardian's group
     * before the loop reaches it fails the containsKey check and is not filed under its own key.
     * Each group is sorted by index at the end.
     */
    public static HashMap<String, ArrayList<ExtraFieldModel>>
    getNativeDependentMap(ArrayList<ExtraFieldModel> data) {

        HashMap<String, ExtraFieldModel> eFMap = new HashMap<String, ExtraFieldModel>();

        for (ExtraFieldModel item : data) {
            eFMap.put(item.getFieldId(), item);
        }
        HashMap<String, ArrayList<ExtraFieldModel>> dependentMap = new HashMap<String, ArrayList<ExtraFieldModel>>();
        // Example: A has no dependency and guardian ['B'], and B, later in the list, depends on
        // 'city'. A is filed under 'extraField'; then recursiveAddChildren moves B into that group
        // and drops it from eFMap, so when the loop reaches B it is not filed under 'city'.
        for (ExtraFieldModel item : data) {

            String fieldId = item.getFieldId();
            Log.e("Check ID: ", fieldId);
            JSONObject dependent = item.getDependentOn();
            String dependentField = "extraField";
            if (dependent != null) {
                dependentField = MelrodexUtils.jsonStringOrNull(dependent, "field");
                if (dependentField == null)
                    dependentField = "extraField";
                // When a dependency object exists, a field of 'extraField' files nothing here,
                // whether set explicitly or defaulted from a missing value. Only models with no
                // dependency object at all are filed under 'extraField', by the branch below.
                if (!(dependentField.equals("extraField")) && eFMap.containsKey(fieldId)) { // is dependent on some other ef Model
                    if (dependentMap.containsKey(dependentField)) {
                        dependentMap.get(dependentField).add(item);
                    } else {
                        ArrayList<ExtraFieldModel> dependentList = new ArrayList<ExtraFieldModel>();
                        dependentList.add(item);
                        dependentMap.put(dependentField, dependentList);
                    }

                }
            } else if (eFMap.containsKey(fieldId)) {
                if (dependentMap.containsKey(dependentField)) {
                    dependentMap.get(dependentField).add(item);
                } else {
                    ArrayList<ExtraFieldModel> dependentList = new ArrayList<ExtraFieldModel>();
                    dependentList.add(item);
                    dependentMap.put(dependentField, dependentList);
                }
            }

            // Runs for every model, including ones not filed above, so each model's guardian
            // children are still gathered into a group.
            recursiveAddChildren(item, dependentField, dependentMap, eFMap);

        }

        // Groups are sorted only after every model and child has been placed, because the
        // recursive moves append out of index order.
        for (ArrayList<ExtraFieldModel> list : dependentMap.values()) {
            Collections.sort(list, INDEX_ORDER);
        }

        return dependentMap;
    }

    /**
     * Uses LinkedHashMap.
     */
    public static LinkedHashMap<String, ArrayList<ExtraFieldModel>>
    getNativeSortedListDependentMap(ArrayList<ExtraFieldModel> data) {


        // The insertion-ordered maps keep groups in the order their keys are first seen and
        // members in list order. Unlike getNativeDependentMap, nothing is sorted afterwards, and
        // only one level of guardian children is gathered, without recursiveAddChildren.
        LinkedHashMap<String, ExtraFieldModel> eFMap = new LinkedHashMap<String, ExtraFieldModel>();

        for (ExtraFieldModel item : data) {
            eFMap.put(item.getFieldId(), item);
        }

        LinkedHashMap<String, ArrayList<ExtraFieldModel>> dependentMap = new LinkedHashMap<String, ArrayList<ExtraFieldModel>>();
        for (ExtraFieldModel item : data) {

            String fieldId = item.getFieldId();

            JSONObject dependent = item.getDependentOn();
            String dependentField = "extraField";
            if (dependent != null) {
                // The 'field' value is not defaulted here, so every dependency object must carry
                // one, since equals is called on it.
                dependentField = MelrodexUtils.jsonStringOrNull(dependent, "field");
                MelrodexUtils.jsonStringOrNull(dependent, "id");
                if (!(dependentField.equals("extraField")) && eFMap.containsKey(fieldId)) { // is dependent on some other ef Model
                    if (dependentMap.containsKey(dependentField)) {
                        dependentMap.get(dependentField).add(item);
                    } else {
                        ArrayList<ExtraFieldModel> dependentList = new ArrayList<ExtraFieldModel>();
                        dependentList.add(item);
                        dependentMap.put(dependentField, dependentList);
                    }

                }
            } else if (eFMap.containsKey(fieldId)) {
                if (dependentMap.containsKey(dependentField)) {
                    dependentMap.get(dependentField).add(item);
                } else {
                    ArrayList<ExtraFieldModel> dependentList = new ArrayList<ExtraFieldModel>();
                    dependentList.add(item);
                    dependentMap.put(dependentField, dependentList);
                }
            }


            // Each guardian id still in eFMap is appended to this model's group and removed from
            // eFMap. The child is therefore gathered only once, and if the loop reaches it
            // afterwards it is not filed under its own dependency.
            JSONArray guardianArray = item.getChildren();

            if (guardianArray == null || guardianArray.length() <= 0) continue;

            for (int k = 0; k < guardianArray.length(); k++) {

                try {
                    // The group is fetched per id and created on demand, because this model may
                    // not have filed itself, for example when its dependency field is
                    // 'extraField'.
                    ArrayList<ExtraFieldModel> list = dependentMap.get(dependentField);
                    if (eFMap.containsKey(guardianArray.getString(k))) {
                        if (list == null) {
                            list = new ArrayList<ExtraFieldModel>();
                            dependentMap.put(dependentField, list);
                        }
                        list.add(eFMap.get(guardianArray.getString(k)));
                        eFMap.remove(guardianArray.getString(k));
                    }
                } catch (JSONException e) {
                }
            }

        }

        return dependentMap;
    }

    /**
     * With a selectedName, this behaves like getNativeDependentList. Without one, it returns the
     * selected model followed by every model whose dependency id points at it, each followed by
     * its own descendants, regardless of field name, field_key or visibility.
     */
    public static ArrayList<ExtraFieldModel>
    getParentDependentList(ExtraFieldModel selectedEFModel,
                           String keyName, String selectedName, ArrayList<ExtraFieldModel> fullEFList) {
        ArrayList<ExtraFieldModel> finalList = new ArrayList<ExtraFieldModel>();

        if (selectedName == null) {

            // list containing the selected ef model and all the dependent ef models.
            finalList.add(selectedEFModel);

            String id = selectedEFModel.getFieldId();

            for (ExtraFieldModel item : fullEFList) {

                JSONObject dependent = item.getDependentOn();
                if (dependent == null) continue;
                String dependenField = MelrodexUtils.jsonStringOrNull(dependent, "field");
                String dependentid = MelrodexUtils.jsonStringOrNull(dependent, "id");
                JSONArray dependentKeys = MelrodexUtils.jsonArrayOrNull(dependent, "field_key");

                // Direct children are matched by their dependency id against the selected model's
                // field id; models without an id are skipped.
                if (dependentid == null || !dependentid.equals(id)) continue;
                finalList.add(item);
                recursiveAddDependentChildren(item, fullEFList, finalList);
            }

            return finalList;
        }
        else {
            JSONObject dependent = selectedEFModel.getDependentOn();
            if (dependent == null) {
                return finalList; // return empty list
            }
            String dependenField = MelrodexUtils.jsonStringOrNull(dependent, "field");
            String dependentid = MelrodexUtils.jsonStringOrNull(dependent, "id");
            JSONArray dependentKeys = MelrodexUtils.jsonArrayOrNull(dependent, "field_key");
            // As in getNativeDependentList, the dependency object must carry a 'field' value,
            // since equals is called on it.
            if (!(dependenField.equals(keyName)) || dependentKeys == null || dependentKeys.length() <= 0 || selectedEFModel.isInvisible()) {
                return finalList; // return empty list
            }

            boolean keyFound = false; // checking whether dependentKeys contain the selected jsonkey
            for (int i = 0; i < dependentKeys.length(); i++) {

                try {
                    if (selectedName.equals(dependentKeys.getString(i))) {
                        keyFound = true;
                        break;
                    }
                } catch (JSONException e) {
                }

            }


            if (keyFound) {
                finalList.add(selectedEFModel);
                recursiveAddDependentChildren(selectedEFModel, fullEFList, finalList);
            }

            return finalList;
        }
    }

    /**
     * Moves the guardian children of currentEFModel into the group named mainkeyName, changing
     * both dependentMap and fullEFList. When the model has its own dependency, mainkeyName is
     * first replaced by that dependency's field, and the parent found by id is processed first. A
     * dependency without a 'field' therefore files its children under a null key.
     */
    public static void recursiveAddChildren(ExtraFieldModel currentEFModel, String mainkeyName,
                                            HashMap<String, ArrayList<ExtraFieldModel>> dependentMap,
                                            HashMap<String, ExtraFieldModel> fullEFList) {

        JSONObject dependentJson = currentEFModel.getDependentOn();
        if (dependentJson != null) {
            String dependenField = MelrodexUtils.jsonStringOrNull(dependentJson, "field");
            String dependentid = MelrodexUtils.jsonStringOrNull(dependentJson, "id");

            mainkeyName = dependenField;
            // The parent is visited only while it is still in fullEFList, so an ancestor that was
            // already moved as someone's child is not processed again here.
            if (fullEFList.containsKey(dependentid))
                recursiveAddChildren(fullEFList.get(dependentid), mainkeyName, dependentMap, fullEFList);
        }


        JSONArray guardianArray = currentEFModel.getChildren();

        if (guardianArray != null && guardianArray.length() > 0) {

            for (int k = 0; k < guardianArray.length(); k++) {

                // Any exception while handling one guardian id is swallowed, and the loop moves on
                // to the next id.
                try {
                    // check in the map if the id of guardian array exists
                    if (!fullEFList.containsKey(guardianArray.getString(k))) continue;

                    ExtraFieldModel childEFModel = fullEFList.get(guardianArray.getString(k));


                    ArrayList<ExtraFieldModel> mainList;
                    ArrayList<ExtraFieldModel> childList;


                    // 1. first create the mainList if doesn't exists
                    if (dependentMap.containsKey(mainkeyName)) {
                        mainList = dependentMap.get(mainkeyName);
                    }
                    else {
                        mainList = new ArrayList<ExtraFieldModel>();
                        dependentMap.put(mainkeyName, mainList);
                    }

                    // 2. get the dependent of this child through which he is dependent on the main Parent
                    String childDepndentName = "extraField";

                    JSONObject childEFDependent = childEFModel.getDependentOn();
                    if (childEFDependent != null) {
                        childDepndentName = MelrodexUtils.jsonStringOrNull(childEFDependent, "field");
                    }

                    // childList is the group the child was filed under by its own dependency
                    // field, or 'extraField' when it has none. When no such group exists, a fresh
                    // empty list stands in, so the removal loop below finds nothing to remove.
                    if (dependentMap.containsKey(childDepndentName)) {
                        childList = dependentMap.get(childDepndentName);
                    } else {
                        childList = new ArrayList<ExtraFieldModel>();
                        dependentMap.put(mainkeyName, mainList);
                    }

                    if (fullEFList.containsKey(guardianArray.getString(k))) {

                        // 3. remove the child from his current parent in the dependent map.
                        for (int l = 0; l < childList.size(); l++) {
                            if (childList.get(l).getFieldId().equals(guardianArray.getString(k))) {
                                childList.remove(l);
                            }
                        }

                        // The child is removed from fullEFList before the recursion. It is
                        // therefore moved at most once, and later containsKey checks in
                        // getNativeDependentMap skip it.
                        mainList.add(fullEFList.get(guardianArray.getString(k)));
                        fullEFList.remove(guardianArray.getString(k));

                        recursiveAddChildren(childEFModel, mainkeyName, dependentMap, fullEFList);


                    }




                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Appends, depth first, every model in fullEFList whose dependency id equals parentEFModel's
     * field id, each immediately followed by its own descendants. Example: B and C depend on A,
     * and D depends on B; starting from A gives B, D, C when fullEFList lists B before C. A parent
     * with a null field id matches nothing.
     */
    public static void recursiveAddDependentChildren(ExtraFieldModel parentEFModel, ArrayList<ExtraFieldModel> fullEFList, ArrayList<ExtraFieldModel> finalList) {

        String id = parentEFModel.getFieldId();

        for (ExtraFieldModel item : fullEFList) {

            JSONObject dependent = item.getDependentOn();
            if (dependent == null) continue;
            String dependentField = MelrodexUtils.jsonStringOrNull(dependent, "field");
            String dependentId = MelrodexUtils.jsonStringOrNull(dependent, "id");
            if (dependentId == null || !dependentId.equals(id)) continue;
            finalList.add(item);
            recursiveAddDependentChildren(item, fullEFList, finalList);
        }


    }

    /**
     * Fills parentMap with the chain of ancestors, nearest first, for every model that has a
     * parent. The parent is the dependency id; when there is no id, it is the field name itself,
     * but only for txn_type, city or category. Example: C->B, B->A and A->'city' give
     * C:[B,A,city], B:[A,city] and A:[city]. Entries already in parentMap for other ids are kept,
     * and entries for the same ids are replaced.
     */
    public static void setParentMap(ArrayList<ExtraFieldModel> fullEFList, HashMap<String, JSONArray> parentMap) {

        HashMap<String, String> fullMap = new HashMap<String, String>();
        HashMap<String, JSONArray> resultMap = new HashMap<String, JSONArray>();

        for (ExtraFieldModel item : fullEFList) {

            String id = item.getFieldId();
            JSONObject dependent = item.getDependentOn();
            if (dependent == null) continue;
            String dependenField = MelrodexUtils.jsonStringOrNull(dependent, "field");
            String dependentid = MelrodexUtils.jsonStringOrNull(dependent, "id");
            JSONArray dependentKeys = MelrodexUtils.jsonArrayOrNull(dependent, "field_key");

            if (dependentid != null) {
                fullMap.put(id, dependentid);
            } else {

                // A dependency without an id must carry a 'field' value, since equals is called on
                // it.
                if (dependenField.equals("txn_type") || dependenField.equals("city") || dependenField.equals("category")) {
                    fullMap.put(id, dependenField);
                }
            }
        }
        // Each chain is seeded with the direct parent before recursiveMap runs, because
        // recursiveMap only appends to an array that already exists.
        for (String ID : fullMap.keySet()) {
            resultMap.put(ID, new JSONArray().put(fullMap.get(ID)));
            recursiveMap(fullMap, ID, fullMap.get(ID), resultMap);
        }
        for (String ID : resultMap.keySet()) {
            parentMap.put(ID, resultMap.get(ID));
        }
    }

    /**
     * Follows child-to-parent links from parentID and appends each further ancestor to the array
     * for ID. It stops at the first value that is not itself a child key, such as a top-level
     * field id or one of the named fields.
     */
    private static void recursiveMap(HashMap<String, String> fullEFMap, String ID, String parentID, HashMap<String, JSONArray> resultMap) {

        if (fullEFMap.containsKey(parentID)) {
            parentID = fullEFMap.get(parentID);
            resultMap.get(ID).put(parentID);
            recursiveMap(fullEFMap, ID, parentID, resultMap);
        } else {
            return;
        }

    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public JSONObject getDependentOn() {
        return dependentOn;
    }

    public void setDependentOn(JSONObject dependentOn) {
        this.dependentOn = dependentOn;
    }

    /**
     * Written first in the parcel; getModelFromJSON never sets it.
     */
    private String key;

    public String getParentMapId() {
        return parentMapId;
    }

    public void setParentMapId(String parentMapId) {
        this.parentMapId = parentMapId;
    }

    /**
     * Null until getAttachments or setAttachments assigns an instance, or until the parcel carries
     * one.
     */
    private Attachments attachments;

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public boolean is_searchable() {
        return is_searchable;
    }

    public boolean isIs_searchable() {
        return is_searchable;
    }

    public void setIs_searchable(boolean is_searchable) {
        this.is_searchable = is_searchable;
    }

    public String getKey() {
        return key;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getNameType() {
        return nameType;
    }

    public void setNameType(String nameType) {
        this.nameType = nameType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValuesObject() {
        return valuesObject;
    }

    public void setValuesObject(JsonElement valuesObject) {
        this.valuesObject = valuesObject;
    }

    public String getValueS() {
        return valueS;
    }

    public void setValueS(String valueS) {
        this.valueS = valueS;
    }

    public String getValuesGA() {
        return valuesGA;
    }

    public void setValuesGA(String valuesGA) {
        this.valuesGA = valuesGA;
    }

    public ArrayList<String> getValuesList() {
        return valuesList;
    }

    public void setValuesList(ArrayList<String> valuesList) {
        this.valuesList = valuesList;
    }

    public Object getIs_expressionObject() {
        return is_expressionObject;
    }

    public void setIs_expressionObject(Object is_expressionObject) {
        this.is_expressionObject = is_expressionObject;
    }

    public JSONObject getExpression() {
        return expression;
    }

    public void setExpression(JSONObject expression) {
        this.expression = expression;
    }

    public IsDependentOn getIs_dependent_on() {
        return is_dependent_on;
    }

    public void setIs_dependent_on(IsDependentOn is_dependent_on) {
        this.is_dependent_on = is_dependent_on;
    }

    public String[] getCompositeArray() {
        return compositeArray;
    }

    public void setCompositeArray(String[] compositeArray) {
        this.compositeArray = compositeArray;
    }

    public String[] getExressionArray() {
        return exressionArray;
    }

    public void setExressionArray(String[] exressionArray) {
        this.exressionArray = exressionArray;
    }

    public Object getRegexJSONObject() {
        return regexJSONObject;
    }

    public void setRegexJSONObject(Object regexJSONObject) {
        this.regexJSONObject = regexJSONObject;
    }

    public int getMaxAttachments() {
        return maxAttachments;
    }

    public void setMaxAttachments(int maxAttachments) {
        this.maxAttachments = maxAttachments;
    }

    public ArrayList<String> getGuardian() {
        return guardian;
    }

    public void setGuardian(ArrayList<String> guardian) {
        this.guardian = guardian;
    }

    public String getDependentType() {
        return dependentType;
    }

    public void setDependentType(String dependentType) {
        this.dependentType = dependentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isMandate() {
        return mandate;
    }

    public void setMandate(boolean mandate) {
        this.mandate = mandate;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public JSONObject getRegexJSON() {
        return regexJSON;
    }

    public void setRegexJSON(JSONObject regexJSON) {
        this.regexJSON = regexJSON;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }



    public String getWhichType() {
        return whichType;
    }

    public void setWhichType(String whichType) {
        this.whichType = whichType;
    }

    public JSONArray getChildren() {
        return children;
    }

    public void setChildren(JSONArray children) {
        this.children = children;
    }

    public boolean isUniqueUSer() {
        return uniqueUSer;
    }

    public void setUniqueUSer(boolean uniqueUSer) {
        this.uniqueUSer = uniqueUSer;
    }

    public boolean isUniqueOrg() {
        return uniqueOrg;
    }

    public void setUniqueOrg(boolean uniqueOrg) {
        this.uniqueOrg = uniqueOrg;
    }

    /**
     * Creates an empty Attachments on first call. After any call, writeToParcel therefore writes
     * an Attachments block, because it checks the field and not the getter.
     */
    public Attachments getAttachments() {
        if (attachments == null) {
            attachments = new Attachments();
        }
        return attachments;
    }

    public void setAttachments(Attachments attachments) {
        this.attachments = attachments;
    }

    /**
     * Returns the field name, which is null when getModelFromJSON failed before reading 'name'.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Writes fields in exactly the order the Parcel constructor reads them, so adding, removing or
     * moving one write without the matching read shifts every later field. dependentOn, children,
     * regexJSON and expression travel as their string forms.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the fields written here survive a parcel round trip. format, fromDate, toDate,
        // valuesObject, is_expressionObject, guardian, is_dependent_on and regexJSONObject come
        // back at their defaults.
        dest.writeString(key);
        dest.writeString(fieldId);
        dest.writeString(nameType);
        dest.writeString(name);
        dest.writeString(valueS);
        dest.writeString(valuesGA);
        dest.writeStringList(valuesList);
        dest.writeString(contentType);
        dest.writeByte((byte) (mandate ? 1 : 0));
        dest.writeInt(maxAttachments);
        // The presence flag is written before the optional block so the reader knows whether to
        // build an Attachments.
        dest.writeByte((byte) (attachments != null ? 1 : 0));
        if (attachments != null) attachments.writeToParcel(dest, flags);
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeInt(indexNumber);
        dest.writeString(dependentType);
        // A null JSON field is written as a null string, which the constructor reads back as null
        // without trying to parse it.
        dest.writeString(dependentOn == null ? null : dependentOn.toString());
        dest.writeString(defaultValue);
        dest.writeString(children == null ? null : children.toString());
        dest.writeString(regexJSON == null ? null : regexJSON.toString());
        dest.writeString(fieldType);
        dest.writeString(whichType);
        dest.writeByte((byte) (invisible ? 1 : 0));
        dest.writeByte((byte) (is_searchable ? 1 : 0));
        dest.writeString(expression == null ? null : expression.toString());
        dest.writeStringArray(compositeArray);
        dest.writeStringArray(exressionArray);
        dest.writeByte((byte) (uniqueUSer ? 1 : 0));
        dest.writeByte((byte) (uniqueOrg ? 1 : 0));
        dest.writeString(parentMapId);
        dest.writeString(fieldValue);
    }

    public int getIndexNumber() {
        return indexNumber;
    }

    public void setIndexNumber(int indexNumber) {
        this.indexNumber = indexNumber;
    }

    /**
     * A non-static inner class, so each instance is tied to the ExtraFieldModel that created it
     * and reads that model's name, mandate and maxAttachments. It holds the allowed attachment
     * count, the bill list mBills, an upload counter and a second bill list, mDeleteBills.
     */
    public class Attachments implements Parcelable {

        /**
         * The allowed attachment count, copied from max_attachment or from the owning model's
         * maxAttachments.
         */
        private int attachments;
        ArrayList<BillModel> mBills;
        /**
         * Upload limit, lowered to the attachment count when that is smaller.
         */
        private int UPLOAD_LIMIT = 5;
        /**
         * Changed only through its setter or the parcel; nothing in this class increments it.
         */
        private int uploadNumber = 0;

        public Attachments() {

        }

        /**
         * Reads in the same order as writeToParcel below; changing one side without the other
         * shifts every later value.
         */
        protected Attachments(Parcel in) {
            attachments = in.readInt();
            // The lists go through readArrayList and writeList, so BillModel must be a type that
            // Parcel.writeValue can handle.
            mBills = in.readArrayList(BillModel.class.getClassLoader());
            UPLOAD_LIMIT = in.readInt();
            uploadNumber = in.readInt();
            mDeleteBills = in.readArrayList(BillModel.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(attachments);
            dest.writeList(mBills);
            dest.writeInt(UPLOAD_LIMIT);
            dest.writeInt(uploadNumber);
            dest.writeList(mDeleteBills);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public final Creator<Attachments> CREATOR = new Creator<Attachments>() {
            @Override
            public Attachments createFromParcel(Parcel in) {
                return new Attachments(in);
            }

            @Override
            public Attachments[] newArray(int size) {
                return new Attachments[size];
            }
        };

        public int getAttachments() {
            return attachments;
        }

        public void setAttachments(int attachments) {
            this.attachments = attachments;
        }

        /**
         * Sets the count from max_attachment, lowers UPLOAD_LIMIT to it when smaller, then
         * replaces mBills with one placeholder entry of type 1 named after the field, with '*'
         * appended for a mandatory field. Example: max_attachment 3 gives a limit of 3, while 8
         * leaves it at 5. A missing or non-integer max_attachment throws before anything changes,
         * and the exception is swallowed.
         */
        public void getAttachmentFromJSON(JSONObject jsonObject) {

            ExtraFieldModel model = ExtraFieldModel.this;
            try {

                this.setAttachments(jsonObject.getInt("max_attachment"));
                // UPLOAD_LIMIT only ever decreases here. Calling with 2 and then with 4 leaves it
                // at 2.
                if (getAttachments() < UPLOAD_LIMIT) {
                    UPLOAD_LIMIT = getAttachments();
                }
                mBills = new ArrayList<BillModel>();
                BillModel placeholderBill = new BillModel();
                placeholderBill.setType(1);
                placeholderBill.setName(model.getName() + (model.isMandate() ? "*" : ""));
                mBills.add(placeholderBill);
            } catch (JSONException j) {

            }
        }

        /**
         * Same as getAttachmentFromJSON, but the count comes from the owning model's
         * maxAttachments, so it cannot fail on missing JSON. A model parsed without max_attachment
         * has 0, which lowers the limit to 0.
         */
        public void getAttachmentsFromModel() {
            ExtraFieldModel model = ExtraFieldModel.this;

            this.setAttachments(model.maxAttachments);


            if (getAttachments() < UPLOAD_LIMIT) {
                UPLOAD_LIMIT = getAttachments();
            }
            mBills = new ArrayList<BillModel>();
            BillModel placeholderBill = new BillModel();
            placeholderBill.setType(1);
            placeholderBill.setName(model.getName() + (model.isMandate() ? "*" : ""));
            mBills.add(placeholderBill);


        }

        public ArrayList<BillModel> getmBills() {
            return mBills;
        }

        public void setmBills(ArrayList<BillModel> mBills) {
            this.mBills = mBills;
        }

        public int getUPLOAD_LIMIT() {
            return UPLOAD_LIMIT;
        }

        public void setUPLOAD_LIMIT(int UPLOAD_LIMIT) {
            this.UPLOAD_LIMIT = UPLOAD_LIMIT;
        }

        public int getUploadNumber() {
            return uploadNumber;
        }

        public void setUploadNumber(int uploadNumber) {
            this.uploadNumber = uploadNumber;
        }

        ArrayList<BillModel> mDeleteBills;

        public ArrayList<BillModel> getmDeleteBills() {
            return mDeleteBills;
        }

        public void setmDeleteBills(ArrayList<BillModel> mDeleteBills) {
            this.mDeleteBills = mDeleteBills;
        }
    }
}
