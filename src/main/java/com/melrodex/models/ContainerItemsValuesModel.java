/*
 * Holds one field of a container item: its key name, display value, id, sorting order and an alias
 * flag. It is parsed from JSON in one of two ways and can be passed as a Parcelable. The two
 * parsers differ only in how they read the value. parseValues takes "field_value" as a string.
 * parseValuesContainerType reads "value" from a nested "field_value" object and stores "" when
 * that object is absent. Neither parser sets destId.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import org.json.JSONObject;

public class ContainerItemsValuesModel  implements Parcelable{

  String value;
  String name;
  String id;
  /**
   * Not set by either parser; only the setter or the parcel gives it a value.
   */
  String destId;
  boolean isAlias;
  /**
   * Defaults to 0 when "index_number" is missing or not an integer.
   */
  int sortingOrder;

  ContainerItemsValuesModel() {
  }

  public boolean isAlias() {
    return isAlias;
  }

  public void setAlias(boolean alias) {
    isAlias = alias;
  }

  public int getSortingOrder() {
    return sortingOrder;
  }

  public void setSortingOrder(int sortingOrder) {
    this.sortingOrder = sortingOrder;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDestId() {
    return destId;
  }

  public void setDestId(String destId) {
    this.destId = destId;
  }

  public static ContainerItemsValuesModel parseValues(JSONObject obj, String name){
    ContainerItemsValuesModel model = new ContainerItemsValuesModel();
    model.setValue(MelrodexUtils.jsonStringOrNull(obj,"field_value"));
    model.setName(name);

    // The field is an alias only when "field_type" equals "alias", ignoring case.
    if(MelrodexUtils.jsonStringOrNull(obj,"field_type")!=null
            && MelrodexUtils.jsonStringOrNull(obj,"field_type").equalsIgnoreCase("alias"))
      model.setAlias(true);

    // A non-numeric index such as "abc" makes parseInt throw; the catch leaves the order at 0,
    // while "12" gives 12.
    try {
      String index = MelrodexUtils.jsonStringOrNull(obj, "index_number");
      if(index!=null)
        model.setSortingOrder(Integer.parseInt(index));
    }catch(Exception e){
    }

    model.setId(MelrodexUtils.jsonStringOrNull(obj,"field_id"));

    return model;
  }

  public static ContainerItemsValuesModel parseValuesContainerType(JSONObject obj, String name){
    ContainerItemsValuesModel model = new ContainerItemsValuesModel();
    JSONObject fieldValue = MelrodexUtils.jsonObjectOrNull(obj,"field_value");
    // A missing nested object gives "", not null, unlike the flat parser.
    model.setValue(fieldValue!=null ? MelrodexUtils.jsonStringOrNull(fieldValue,"value") : "");
    model.setName(name);

    if(MelrodexUtils.jsonStringOrNull(obj,"field_type")!=null
        && MelrodexUtils.jsonStringOrNull(obj,"field_type").equalsIgnoreCase("alias"))
      model.setAlias(true);

    try {
      String index = MelrodexUtils.jsonStringOrNull(obj, "index_number");
      if(index!=null)
        model.setSortingOrder(Integer.parseInt(index));
    }catch(Exception e){
    }
    model.setId(MelrodexUtils.jsonStringOrNull(obj,"field_id"));
    return model;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Read order (value, alias flag, destId, name, order, id) differs from the field declarations,
   * but it matches writeToParcel, which is what unparcelling depends on.
   */
  protected ContainerItemsValuesModel(Parcel in) {
    value = in.readString();
    isAlias = in.readByte() != 0;
    destId = in.readString();
    name = in.readString();
    sortingOrder = in.readInt();
    id = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(value);
    dest.writeByte((byte) (isAlias ? 1 : 0));
    dest.writeString(destId);
    dest.writeString(name);
    dest.writeInt(sortingOrder);
    dest.writeString(id);
  }

  public static final Creator<ContainerItemsValuesModel> CREATOR = new Creator<ContainerItemsValuesModel>() {
    @Override
    public ContainerItemsValuesModel createFromParcel(Parcel in) {
      return new ContainerItemsValuesModel(in);
    }

    @Override
    public ContainerItemsValuesModel[] newArray(int size) {
      return new ContainerItemsValuesModel[size];
    }
  };
}
