/*
 * Models one container item and its field values, built from a JSON object and passed between
 * Android components as a Parcelable. parseContainerItemModel reads the item's own ids and turns
 * each object inside "extra_fields" into a ContainerItemsValuesModel. It picks the value parser by
 * the field's "name_type", sorts the fields by sorting order, then moves the first alias field to
 * the front. The selection and expansion flags are never set by parsing, but they are carried
 * through the parcel.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

public class ContainerItemModel implements Parcelable {

  /**
   * Filled from the JSON object's own "ct_id" key, while ct_id below holds the parentId passed to
   * the parser.
   */
  String child_ct_id;
  String ct_id;
  String rctId;
  /**
   * Starts false; only the setter or an unparcelled copy changes it.
   */
  boolean isSelected;
  /**
   * Stays null, not empty, when the JSON has no "extra_fields" object.
   */
  ArrayList<ContainerItemsValuesModel> values;
  boolean isExpanded;

  /**
   * Package-private, so outside code gets instances from the parser or from CREATOR.
   */
  ContainerItemModel() {
  }

  public String getChild_ct_id() {
    return child_ct_id;
  }

  public void setChild_ct_id(String child_ct_id) {
    this.child_ct_id = child_ct_id;
  }

  public String getRctId() {
    return rctId;
  }

  public void setRctId(String rctId) {
    this.rctId = rctId;
  }

  public boolean isExpanded() {
    return isExpanded;
  }

  public void setExpanded(boolean expanded) {
    isExpanded = expanded;
  }

  public String getCt_id() {
    return ct_id;
  }

  public void setCt_id(String ct_id) {
    this.ct_id = ct_id;
  }

  public boolean isSelected() {
    return isSelected;
  }

  public void setSelected(boolean selected) {
    isSelected = selected;
  }

  public ArrayList<ContainerItemsValuesModel> getValues() {
    return values;
  }

  public void setValues(ArrayList<ContainerItemsValuesModel> values) {
    this.values = values;
  }


  /**
   * Fills a fresh model in three steps: copy the ids, collect and order the extra fields, then
   * store the list.
   */
  public static ContainerItemModel parseContainerItemModel(JSONObject obj, String parentId){

    ContainerItemModel model = new ContainerItemModel();
    JSONObject extraFields  = MelrodexUtils.jsonObjectOrNull(obj,"extra_fields");
    model.setCt_id(parentId);
    model.setChild_ct_id(MelrodexUtils.jsonStringOrNull(obj,"ct_id"));
    model.setRctId(MelrodexUtils.jsonStringOrNull(obj,"rct_id"));

    if(extraFields!=null){

      // Every key is visited, but the sort below decides the final order; Collections.sort is
      // stable, so fields with equal sorting order keep the order of this key iteration.
      Iterator<?> keys = extraFields.keys();
      ArrayList<ContainerItemsValuesModel> list = new ArrayList<>();

      while( keys.hasNext() ) {
        String key = String.valueOf(keys.next());

        JSONObject extraObj = MelrodexUtils.jsonObjectOrNull(extraFields,key);
        // Entries whose value is not a JSON object are skipped and add no field.
        if(extraObj!=null){

          String nameType = MelrodexUtils.jsonStringOrNull(extraObj,"name_type");
          ContainerItemsValuesModel parseModel;
          // The match ignores case, so "CON_TYPE" also takes the nested-value parser; a missing
          // name_type falls through to the flat parser.
          if(nameType!=null && nameType.equalsIgnoreCase("con_type"))
            parseModel = ContainerItemsValuesModel.parseValuesContainerType(extraObj,key);
          else
            parseModel = ContainerItemsValuesModel.parseValues(extraObj,key);

          list.add(parseModel);
        }
      }

      // Sorts ascending by index number. Fields with no parseable index keep order 0, so they sort
      // ahead of numbered ones: orders 2, 0, 1 become 0, 1, 2.
      Collections.sort(list, new Comparator<ContainerItemsValuesModel>() {
        @Override
        public int compare(ContainerItemsValuesModel o1, ContainerItemsValuesModel o2) {
          return Integer.compare(o1.getSortingOrder(), o2.getSortingOrder());
        }
      });

      // get index of field which has type alias and move to 0 position.
      int pos = -1;
      // Only the first alias after sorting is found; any later alias fields keep their sorted
      // places.
      for(int i =0;i<list.size();i++){
        if(list.get(i).isAlias()){
          pos = i;
          break;
        }
      }


      if(pos!=-1){
        // Removing, then inserting at 0, shifts the earlier fields down by one and keeps their
        // order: A(0), B(1), alias C(2) becomes C, A, B.
        list.add(0,list.remove(pos));
      }

      model.setValues(list);
    }

    return model;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Fields are read in the exact order writeToParcel writes them; a change to one method must be
   * made in the other too.
   */
  protected ContainerItemModel(Parcel in) {
    child_ct_id = in.readString();
    ct_id = in.readString();
    isSelected = in.readByte() != 0;
    // The class loader lets the nested Parcelable values be rebuilt.
    values = in.readArrayList(ContainerItemsValuesModel.class.getClassLoader());
    isExpanded = in.readByte() != 0;
    rctId = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order is mirrored by the Parcel constructor above.
    dest.writeString(child_ct_id);
    dest.writeString(ct_id);
    dest.writeByte((byte) (isSelected ? 1 : 0));
    dest.writeList(values);
    dest.writeByte((byte) (isExpanded ? 1 : 0));
    dest.writeString(rctId);
  }

  public static final Creator<ContainerItemModel> CREATOR = new Creator<ContainerItemModel>() {
    @Override
    public ContainerItemModel createFromParcel(Parcel in) {
      return new ContainerItemModel(in);
    }

    @Override
    public ContainerItemModel[] newArray(int size) {
      return new ContainerItemModel[size];
    }
  };
}
