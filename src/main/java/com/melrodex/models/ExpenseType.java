/*
 * Describes one expense category and turns server JSON into lists of them. getTypeListFromJSON
 * builds instances from a JSONArray and drops any element that lacks a required key. The
 * getRepExpenseType and getReportableExpenseType helpers then narrow those lists by transaction
 * type, card identifier, admin flag or an assigned-id list. The position and lookup helpers pick
 * one entry by id or by the identifier N-HPCTU. Only a subset of fields crosses a Parcel, in an
 * order that the Parcel constructor and writeToParcel must share.
 */
package com.melrodex.models;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseType implements Parcelable {
    public static final String TYPE_CALCULATED = "3";
    private String id, name, description, expression, txnType, identifier;
    private boolean autoMileage, isSelfAutoMileage;
    /**
     * autoMileageConfig and autoMileageValues cross a Parcel as JSON text. A null object is
     * written as an empty string, which fails to parse on read and leaves the field null again.
     */
    private JSONObject autoMileageValues;
    private JSONObject autoMileageConfig;
    private boolean autoAmount, multiday , multi_user , deletable;
    private String location_detection;
    /**
     * Starts as an empty string rather than null. getTypeListFromJSON and the Parcel constructor
     * both overwrite it, and the Parcel read can bring back null if null was written.
     */
    private String selfMileageConfig= "";
    private String orgDefaultWallet;
    private boolean configNativeFieldStatus = false;
    private boolean cloneable;
    private String extraFieldConfig ;
    private boolean is_admin_type;
    private JSONObject configNativeField;
    private boolean disputable , partiallyEditableFieldStatus;
    private JSONObject partiallyEditableField;

    /**
     * Must read in exactly the order writeToParcel writes: id, name, identifier, expression,
     * txnType, the autoMileage byte, the two JSON strings, the self-mileage byte,
     * selfMileageConfig, multi_user (API 29 and up), then location_detection. Every other field,
     * such as description, is_admin_type or disputable, keeps its default in the rebuilt copy.
     */
    public ExpenseType(Parcel in) {
        id = in.readString();
        name = in.readString();
        identifier = in.readString();
        expression = in.readString();
        txnType = in.readString();
        autoMileage = in.readByte() != 0;
        // readString runs before the JSONObject constructor, so the parcel position advances even
        // when parsing fails. An empty or unparsable string throws JSONException, which is
        // swallowed, and the field stays null while later reads stay aligned.
        try {
            autoMileageConfig = new JSONObject(in.readString());
        } catch (JSONException ignored) {
        }
        try {
            autoMileageValues = new JSONObject(in.readString());
        } catch (JSONException ignored) {
        }

        isSelfAutoMileage = in.readByte()!=0;
        selfMileageConfig = in.readString();
        // Parcel.readBoolean and writeBoolean exist only from API 29 (Q), so both sides test the
        // same condition. Below Q the value is neither written nor read, and multi_user stays
        // false.
        if(Build.VERSION.SDK_INT >=   Build.VERSION_CODES.Q) {
            multi_user = in.readBoolean();
        }
        location_detection = in.readString();

    }

    public static final Creator<ExpenseType> CREATOR = new Creator<ExpenseType>() {
        @Override
        public ExpenseType createFromParcel(Parcel in) {
            return new ExpenseType(in);
        }

        @Override
        public ExpenseType[] newArray(int size) {
            return new ExpenseType[size];
        }
    };

    /**
     * Orders by name ignoring case, then breaks ties case-sensitively so names that differ only in
     * case still get a fixed order. For example, "apple" and "Apple" compare equal at first, then
     * compareTo puts "Apple" first because 'A' (65) sorts before 'a' (97). A null name throws
     * NullPointerException.
     */
    public static final Comparator<ExpenseType> ALPHABETICAL_ORDER = new Comparator<ExpenseType>() {
        @Override
        public int compare(ExpenseType first, ExpenseType second) {
            int result = String.CASE_INSENSITIVE_ORDER.compare(first.getName(), second.getName());
            return result == 0 ? first.getName().compareTo(second.getName()) : result;
        }
    };

    public String getOrgDefaultWallet() {
        return orgDefaultWallet;
    }


    public ExpenseType() {
    }

    /**
     * Returns true only when identifier exactly matches, case-sensitively, one of the fixed codes
     * below, grouped by their C-, D- and N- prefixes. A null identifier returns false. Both
     * getRepExpenseType overloads use this to exclude matching types.
     */
    public static boolean cardTxnIdentifier(String identifier) {
        if (identifier != null &&
                (identifier.equals("C-HPVCT") ||
                        identifier.equals("C-HPATM") ||
                        identifier.equals("C-HPFEE") ||
                        identifier.equals("C-HPURC") ||
                        identifier.equals("C-HPOUC") ||
                        identifier.equals("C-HPOCT") ||
                        identifier.equals("C-HPOAT") ||
                        identifier.equals("C-HPOFE") ||
                        identifier.equals("C-HPOFF") ||
                        identifier.equals("C-HPVCL") ||

                        identifier.equals("D-HPVCW") ||
                        identifier.equals("D-HPVCT") ||
                        identifier.equals("D-HPATM") ||
                        identifier.equals("D-HPFEE") ||
                        identifier.equals("D-HPVCL") ||
                        identifier.equals("D-HPUTD") ||
                        identifier.equals("D-HPOUD") ||
                        identifier.equals("D-HPOCT") ||
                        identifier.equals("D-HPOAT") ||
                        identifier.equals("D-HPOFE") ||
                        identifier.equals("D-HPOFF") ||


                        identifier.equals("N-HPULW") ||
                        identifier.equals("N-HPULE") ||
                        identifier.equals("N-HPWLE") ||
                        identifier.equals("N-HPWLW") ||
                        identifier.equals("N-HPOLE") ||
                        identifier.equals("N-HPOLW") ||
                        identifier.equals("N-HPUCT") ||
                        identifier.equals("N-HPURT") ||
                        identifier.equals("N-HPUAT") ||
                        identifier.equals("N-HPUAR") ||
                        identifier.equals("N-HPUFC") ||
                        identifier.equals("N-HPUFR") ||
                        identifier.equals("N-HPUFE") ||
                        identifier.equals("N-HPURF"))
        ) {
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the first entry whose identifier equals N-HPCTU, and 0 otherwise. So 0
     * cannot tell a match at the head from no match. A null list, or a null identifier on an entry
     * scanned before the match, throws inside the try and also yields 0.
     */
    public static int getCashExpensePosition(ArrayList<ExpenseType> categoryTypeArray) {
        try {
            for (int i = 0; i < categoryTypeArray.size(); i++) {
                if (categoryTypeArray.get(i).getIdentifier().equals("N-HPCTU")) {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Runs the same scan as getCashExpensePosition but returns the entry itself. When nothing
     * matches, or the scan throws on a null identifier, it falls back to the first element. Only a
     * null or empty list returns null.
     */
    public static ExpenseType getCashExpenseType(ArrayList<ExpenseType> categoryTypeArray) {
        if (categoryTypeArray != null && categoryTypeArray.size() > 0) {
            try {
                for (int i = 0; i < categoryTypeArray.size(); i++) {
                    if (categoryTypeArray.get(i).getIdentifier().equals("N-HPCTU")) {
                        return categoryTypeArray.get(i);
                    }
                }
            } catch (Exception e) {
            }
            return categoryTypeArray.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the index of the first entry whose id equals expenseTypeID. It returns 0 for a null
     * id, for no match, and for an exception such as a null list or a null id on an earlier entry.
     * Callers that use the result as a position therefore land on the first entry in every
     * fallback case.
     */
    public static int getExpensePosition(String expenseTypeID, ArrayList<ExpenseType> categoryTypeArray) {
        if (expenseTypeID != null) {
            try {
                for (int i = 0; i < categoryTypeArray.size(); i++) {
                    if (categoryTypeArray.get(i).getId().equals(expenseTypeID)) {
                        return i;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Parses the string and finds the list entry whose id equals the JSON "id" value. Before
     * returning that entry it writes the JSON's disputable value into it, with false as the
     * default, so the object held in categoryTypeArray changes too. Returns null for a null
     * string, malformed JSON, a missing id, or no match. Only JSONException is caught, so
     * categoryTypeArray must be non-null.
     */
    public static ExpenseType getExpenseType(String expenseTypeJsonString, ArrayList<ExpenseType> categoryTypeArray) {
        if (expenseTypeJsonString != null) {
            try {
                JSONObject expenseTypeJson = new JSONObject(expenseTypeJsonString);
                for (ExpenseType type : categoryTypeArray) {
                    if (type.getId() != null && type.getId().equals(expenseTypeJson.getString("id"))) {
                        type.setDisputable(MelrodexUtils.jsonBooleanOrDefault(expenseTypeJson, "disputable", false) );
                        return type;
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /**
     * Parses every element with getTypeListFromJSON, then keeps a type only if it passes three
     * tests. Its identifier must not be a cardTxnIdentifier code, it must not be an admin type,
     * and its txnType must be "2" or "3". txnType is never null here, because getString drops any
     * element without txn_type.
     */
    public static ArrayList<ExpenseType> getRepExpenseType(JSONArray allCategoryJSON) {

        ArrayList<ExpenseType> repExpenseTypes = new ArrayList<>();
        ArrayList<ExpenseType> allExpenseTypes = getTypeListFromJSON(allCategoryJSON);

        for (ExpenseType expenseType : allExpenseTypes)
            if (!cardTxnIdentifier(expenseType.getIdentifier()) && !expenseType.isIs_admin_type() &&
                    (expenseType.txnType.equals("2") || expenseType.txnType.equals("3"))) {
                repExpenseTypes.add(expenseType);
            }
        return repExpenseTypes;

    }
    /**
     * Trims each enabled id and compares it to type's id ignoring case, so " 12 " matches id "12".
     * It reads only its parameters, never this instance's own fields.
     */
    private boolean expenseTypeExists(ExpenseType type, List<String> enabledId){
        for(String id : enabledId){
            if(id.trim().equalsIgnoreCase(type.getId())){
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same filter as the one-argument overload, except that an admin type is kept when
     * its id appears in enabledId. For example, an admin type with id "7", txnType "2" and a
     * non-card identifier is kept for enabledId [" 7"] and dropped for an empty list.
     */
    public static ArrayList<ExpenseType> getRepExpenseType(JSONArray allCategoryJSON, List<String> enabledId) {
        ArrayList<ExpenseType> repExpenseTypes = new ArrayList<>();
        ArrayList<ExpenseType> allExpenseTypes = getTypeListFromJSON(allCategoryJSON);

        for (ExpenseType expenseType : allExpenseTypes) {
            if (!cardTxnIdentifier(expenseType.getIdentifier()) &&
                    (expenseType.txnType.equals("2") || expenseType.txnType.equals("3")) && (!expenseType.isIs_admin_type() || expenseType.expenseTypeExists(expenseType, enabledId))) {
                repExpenseTypes.add(expenseType);
            }
        }
        return repExpenseTypes;
    }

    /**
     * Keeps each entry of allCategoryArray whose non-null id equals the "id" of some object in
     * assignedCat, in allCategoryArray's order. The break stops after the first match, so a
     * repeated id in assignedCat does not add the same entry twice. Elements of assignedCat that
     * are not objects are skipped through the caught JSONException.
     */
    public static ArrayList<ExpenseType> getReportableExpenseType(JSONArray assignedCat, ArrayList<ExpenseType> allCategoryArray) {
        ArrayList<ExpenseType> repExpenseTypeArray = new ArrayList<>();

        for (int c = 0; c < allCategoryArray.size(); c++) {
            ExpenseType expenseType = allCategoryArray.get(c);
            if( expenseType.getId() != null) {
                for (int i = 0; i < assignedCat.length(); i++) {
                    try {
                        String id = MelrodexUtils.jsonStringOrNull(assignedCat.getJSONObject(i), "id");
                        if( (id != null) && expenseType.getId().equals(id)) {
                            repExpenseTypeArray.add(expenseType);
                            break;
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return repExpenseTypeArray;
    }



    /**
     * Fills only the name. Malformed JSON or a missing name key returns an instance with every
     * field at its default, and its toString then returns null.
     */
    public static ExpenseType getTypeFromJSON(String json) {
        ExpenseType category = new ExpenseType();

        try {
            JSONObject jsonObject = new JSONObject(json);
            category.setName(jsonObject.getString("name"));
        } catch (JSONException ignored) {
        }

        return category;
    }

    /**
     * Builds one ExpenseType per JSON object, in array order. getString throws when id, name,
     * descrip or txn_type is absent, or when the element is not an object. Because the add is the
     * last step of the try, such a half-filled instance is discarded and the loop moves on.
     */
    public static ArrayList<ExpenseType> getTypeListFromJSON(JSONArray jsonArray) {
        ArrayList<ExpenseType> expenseTypeArrayList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                ExpenseType expenseType = new ExpenseType();
                expenseType.setId(object.getString("id"));
                expenseType.setName(object.getString("name"));
                // optBoolean gives false when multi_user is absent or cannot be converted to a
                // boolean.
                expenseType.setMulti_user(object.optBoolean("multi_user"));
                expenseType.setDescription(object.getString("descrip"));
                expenseType.setExpression(MelrodexUtils.jsonStringOrNull(object, "expression"));
                expenseType.setTxnType(object.getString("txn_type"));
                expenseType.setIdentifier(MelrodexUtils.jsonStringOrNull(object, "type_identifier"));
                expenseType.setAutoMileage(MelrodexUtils.jsonBooleanOrTrue(object, "is_auto_mileage"));
                expenseType.setAutoMileageConfig(MelrodexUtils.jsonObjectOrNull(object, "auto_mileage_conf"));
                expenseType.setAutoAmount(MelrodexUtils.jsonBooleanOrTrue(object, "is_auto_amount"));
                expenseType.setMultiday(MelrodexUtils.jsonBooleanOrTrue(object, "allow_multi_day_txn"));
                expenseType.setDeletable(MelrodexUtils.jsonBooleanOrTrue(object, "removable"));
                expenseType.setSelfAutoMileage(MelrodexUtils.jsonBooleanOrTrue(object, "is_self_mileage"));
                // self_mileage_conf is read twice. Its string form goes into selfMileageConfig,
                // and its object form supplies the "Location Detection" entry for
                // location_detection. location_detection stays null when the object form is null
                // or lacks that key.
                expenseType.setSelfAutoMileageConfig(MelrodexUtils.jsonStringOrNull(object, "self_mileage_conf"));
               JSONObject selfMileageConfigAra = MelrodexUtils.jsonObjectOrNull(object, "self_mileage_conf");
               if(selfMileageConfigAra != null && selfMileageConfigAra.has("Location Detection")){
                   expenseType.setLocation_detection(MelrodexUtils.jsonStringOrNull(selfMileageConfigAra, "Location Detection"));
               }
               // Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or
               // "yes" becomes false. When the key is absent the setter is skipped, and the field
               // keeps its initial false.
               if(MelrodexUtils.jsonStringOrNull(object, "config_native_field_status") != null) {
                   expenseType.setConfigNativeFieldStatus(Boolean.parseBoolean(MelrodexUtils.jsonStringOrNull(object, "config_native_field_status")));
               }
                JSONObject configNativeField = MelrodexUtils.jsonObjectOrNull(object, "config_native_field");
                if(configNativeField != null){
                    expenseType.setConfigNativeField(configNativeField);
                }
                expenseType.setOrgDefaultWallet(MelrodexUtils.jsonStringOrNull(object, "default_wallet"));
                expenseType.setCloneable(MelrodexUtils.jsonBooleanOrTrue(object, "cloneable"));
                expenseType.setExtraFieldConfig(MelrodexUtils.jsonStringOrNull(object,"extra_fields_config"));
                expenseType.setIs_admin_type(MelrodexUtils.jsonBooleanOrDefault(object, "is_admin_type", false));
                expenseType.setDisputable(MelrodexUtils.jsonBooleanOrDefault(object, "disputable", false));
                expenseType.setPartiallyEditableFieldStatus(MelrodexUtils.jsonBooleanOrDefault(object, "partially_editable_status", false));
                expenseType.setPartiallyEditableField(MelrodexUtils.jsonObjectOrNull(object, "partially_editable_field"));
                expenseTypeArrayList.add(expenseType);

            } catch (JSONException ignored) {
            }
        }

        return expenseTypeArrayList;
    }

    /**
     * Parses fewer fields than the one-argument overload, so multiday, deletable, self-mileage,
     * disputable and similar fields keep their defaults. It keeps only types whose id exactly
     * equals an entry of reportExpenseTypes. The inner loop has no break, so an id listed twice
     * adds the same instance twice.
     */
    public static ArrayList<ExpenseType> getTypeListFromJSON(JSONArray jsonArray,
                                                             ArrayList<String> reportExpenseTypes) {
        ArrayList<ExpenseType> expenseTypeArrayList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                ExpenseType expenseType = new ExpenseType();
                expenseType.setId(object.getString("id"));
                expenseType.setName(object.getString("name"));
                expenseType.setDescription(object.getString("descrip"));
                expenseType.setMulti_user(object.optBoolean("multi_user"));
                expenseType.setExpression(MelrodexUtils.jsonStringOrNull(object, "expression"));
                expenseType.setTxnType(object.getString("txn_type"));
                expenseType.setIdentifier(MelrodexUtils.jsonStringOrNull(object, "type_identifier"));
                expenseType.setAutoMileage(MelrodexUtils.jsonBooleanOrTrue(object, "is_auto_mileage"));
                expenseType.setAutoMileageConfig(MelrodexUtils.jsonObjectOrNull(object, "auto_mileage_conf"));
                expenseType.setAutoAmount(MelrodexUtils.jsonBooleanOrTrue(object, "is_auto_amount"));
                expenseType.setIs_admin_type(MelrodexUtils.jsonBooleanOrDefault(object, "is_admin_type", false));

                for (int j = 0; j < reportExpenseTypes.size(); j++) {

                    if (expenseType.getId().equals(reportExpenseTypes.get(j))) {
                        expenseTypeArrayList.add(expenseType);
                    }
                }
            } catch (JSONException ignored) {
            }
        }

        return expenseTypeArrayList;
    }




    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the fields that the Parcel constructor reads, in the same order. Null JSON
     * objects become empty strings, so the reader's parse fails and leaves the fields null. Any
     * new field here needs a matching read at the same position, with the same API 29 check on
     * both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(identifier);
        dest.writeString(expression);
        dest.writeString(txnType);
        dest.writeByte((byte) (autoMileage ? 1 : 0));
        dest.writeString(autoMileageConfig != null ? autoMileageConfig.toString() : "");
        dest.writeString(autoMileageValues != null ? autoMileageValues.toString() : "");
        dest.writeByte((byte) (isSelfAutoMileage ? 1 : 0));
        dest.writeString(selfMileageConfig);
        if(Build.VERSION.SDK_INT >=   Build.VERSION_CODES.Q) {
            dest.writeBoolean(multi_user);
        }
        dest.writeString(location_detection);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTxnType() {
        return txnType;
    }

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isAutoMileage() {
        return autoMileage;
    }

    public void setAutoMileage(boolean autoMileage) {
        this.autoMileage = autoMileage;
    }

    public JSONObject getAutoMileageValues() {
        return autoMileageValues;
    }

    public void setAutoMileageValues(JSONObject autoMileageValues) {
        this.autoMileageValues = autoMileageValues;
    }

    public JSONObject getAutoMileageConfig() {
        return autoMileageConfig;
    }

    public void setAutoMileageConfig(JSONObject autoMileageConfig) {
        this.autoMileageConfig = autoMileageConfig;
    }

    public String getLocation_detection() {
        return location_detection;
    }

    public void setLocation_detection(String location_detection) {
        this.location_detection = location_detection;
    }

    public boolean isAutoAmount() {
        return autoAmount;
    }

    public void setAutoAmount(boolean autoAmount) {
        this.autoAmount = autoAmount;
    }

    public boolean isMultiday() {
        return multiday;
    }

    public void setMultiday(boolean multiday) {
        this.multiday = multiday;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isSelfAutoMileage() {
        return isSelfAutoMileage;
    }

    public void setSelfAutoMileage(boolean selfAutoMileage) {
        isSelfAutoMileage = selfAutoMileage;
    }

    public String getSelfAutoMileageConfig() {
        return selfMileageConfig;
    }

    public void setSelfAutoMileageConfig(String selfMileageConfig) {
        this.selfMileageConfig = selfMileageConfig;
    }

    public void setOrgDefaultWallet(String orgDefaultWallet) {
        this.orgDefaultWallet = orgDefaultWallet;
    }

    public boolean isConfigNativeFieldStatus() {
        return configNativeFieldStatus;
    }

    public void setConfigNativeFieldStatus(boolean configNativeFieldStatus) {
        this.configNativeFieldStatus = configNativeFieldStatus;
    }

    public JSONObject getConfigNativeField() {
        return configNativeField;
    }

    public void setConfigNativeField(JSONObject configNativeField) {
        this.configNativeField = configNativeField;
    }

    public boolean isCloneable() {
        return cloneable;
    }

    public void setCloneable(boolean cloneable) {
        this.cloneable = cloneable;
    }

    public String getExtraFieldConfig() {
        return extraFieldConfig;
    }

    public void setExtraFieldConfig(String extraFieldConfig) {
        this.extraFieldConfig = extraFieldConfig;
    }

    public boolean isIs_admin_type() {
        return is_admin_type;
    }

    public void setIs_admin_type(boolean is_admin_type) {
        this.is_admin_type = is_admin_type;
    }

    public boolean isDisputable() {
        return disputable;
    }

    public void setDisputable(boolean disputable) {
        this.disputable = disputable;
    }

    public boolean isMulti_user() {
        return multi_user;
    }

    public void setMulti_user(boolean multi_user) {
        this.multi_user = multi_user;
    }

    public boolean isPartiallyEditableFieldStatus() {
        return partiallyEditableFieldStatus;
    }

    public void setPartiallyEditableFieldStatus(boolean partiallyEditableFieldStatus) {
        this.partiallyEditableFieldStatus = partiallyEditableFieldStatus;
    }

    public JSONObject getPartiallyEditableField() {
        return partiallyEditableField;
    }

    public void setPartiallyEditableField(JSONObject partiallyEditableField) {
        this.partiallyEditableField = partiallyEditableField;
    }
}
