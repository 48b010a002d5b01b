/*
 * Models an expense category tree that is parsed from a JSON array and passed between Android
 * components as a Parcelable. getCategoriesList turns each JSON entry into a Category and builds a
 * small JSON value string for it. It keeps only active entries and recurses into each entry's
 * child array to fill childCategories, which gives a sorted tree. checkAllDisabled feeds the
 * showSelected flag, and ALPHABETICAL_ORDER gives a second, case-aware ordering. The Parcel
 * constructor and writeToParcel must keep the same field order, and childCategories is parcelled
 * recursively through CREATOR.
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

public class Category implements Parcelable, Cloneable{

    private String name;

    private String id;

    private String value;

    private boolean selected;

    private String policyQuestions;

    private String expenseAmount;

    private String parentId;

    /**
     * Parsed and filtered children of this category, built from the same JSON text as childArray
     * but held as Category objects.
     */
    private ArrayList<Category> childCategories;

    private boolean isChild;

    /**
     * Raw JSON of the children, kept alongside childCategories. writeToParcel calls its toString,
     * so it must be set before the object is parcelled.
     */
    private JSONArray childArray;

    private String rootCategory;

    private String state;

    /**
     * Plain int flag with a default of 0. Like showSelected and parentObject, it is not written to
     * the parcel, so it resets to its default after unparcelling.
     */
    private int isCurrentLevelParent = 0;

    /**
     * Starts as "" and is set to the category's own name by getCategoriesList.
     */
    private String pedigree = "";

    private boolean showSelected;

    private JSONObject parentObject;

    public Category()
    {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a reorder on one side must
     * be mirrored on the other. isCurrentLevelParent, showSelected and parentObject are not in the
     * parcel and keep their defaults.
     */
    public Category(Parcel in)
    {
        name = in.readString();
        id = in.readString();
        value = in.readString();
        selected = in.readByte() != 0;
        policyQuestions = in.readString();
        expenseAmount = in.readString();
        // Nested children are read through the same CREATOR, so the whole subtree is rebuilt
        // recursively.
        childCategories = in.createTypedArrayList(CREATOR);
        isChild = in.readByte() != 0;
        try {
            // If the stored text fails to parse, the exception is swallowed and childArray stays
            // null.
            childArray = new JSONArray(in.readString());
        } catch (JSONException e) {

        }
        rootCategory = in.readString();
        parentId = in.readString();
        state = in.readString();
        pedigree = in.readString();
    }


    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };


    /**
     * Returns only entries whose state is "1", sorted by name ignoring case. An exception at
     * one entry drops that entry, and parsing continues with the later entries.
     */
    public static ArrayList<Category> getCategoriesList(JSONArray jsonArray)
    {
        ArrayList<Category> categories = new ArrayList<Category>();
        try {
            for(int i =0;i<jsonArray.length();i++)
            {
                try {
                Category category  = new Category();
                JSONObject jsonObject=jsonArray.getJSONObject(i);

                category.setId(MelrodexUtils.jsonStringOrNull(jsonObject,"id"));
                category.setName(MelrodexUtils.jsonStringOrNull(jsonObject,"name"));
                category.setParentId(MelrodexUtils.jsonStringOrNull(jsonObject,"parent"));
                category.setRootCategory(MelrodexUtils.jsonStringOrNull(jsonObject,"root_category"));
                // The child list arrives as a string that holds JSON. It is parsed into an array
                // here and parsed again for the recursion below.
                category.setChildArray(new JSONArray(MelrodexUtils.jsonStringOrNull(jsonObject,"child")));
                category.setState(MelrodexUtils.jsonStringOrNull(jsonObject,"state"));
                category.setPolicyQuestions(MelrodexUtils.jsonStringOrNull(jsonObject,"questions"));
                category.setPedigree(category.getName());
                // value becomes a JSON string such as {"catId":"12","cat_name":"Travel"}, built
                // from the id and name just set.
                JSONObject valueJson=new JSONObject();
                valueJson.put("catId",category.getId());
                valueJson.put("cat_name",category.getName());
                category.setValue(valueJson.toString());
                // checkAllDisabled returns true for an empty array, so with the length check this
                // is true exactly when the entry has no children. For example, child "[]" gives
                // true, and a child array with any element gives false.
                category.setShowSelected(category.getChildArray().length()==0 && checkAllDisabled(category.getChildArray()));
                // A null state throws here, and the inner catch drops the entry. Entries with any
                // state other than "1" are still built but are not added.
                if(category.getState().equalsIgnoreCase("1"))
                    categories.add(category);
                // Children are attached after the add. The list holds the same object, so the
                // result still sees them. The recursive call applies the same state filter and
                // sort at every level.
                category.setChildCategories(getCategoriesList(new JSONArray(MelrodexUtils.jsonStringOrNull(jsonObject,"child"))));
                }
                catch(Exception e){

                }
            }
        }
        catch(Exception e){

        }
        // Null names compare as empty strings, so they sort first.
        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(Category category, Category t1) {
                String n1 = category.getName() == null ? "" : category.getName();
                String n2 = t1.getName() == null ? "" : t1.getName();
                return n1.compareToIgnoreCase(n2);
            }
        });
        return categories;
    }

    /**
     * Shallow copy through Object.clone: the copy shares childCategories, childArray and
     * parentObject with the original. The null return cannot happen because the class implements
     * Cloneable.
     */
    public Object clone(){
        Object o=null;
        try{
            o= super.clone();
        }
        catch(CloneNotSupportedException e){
            return null;
        }
        return o;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPolicyQuestions() {
        return policyQuestions;
    }

    public void setPolicyQuestions(String policyQuestions) {
        this.policyQuestions = policyQuestions;
    }

    public String getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(String expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public boolean isChild() {
        return isChild;
    }

    public void setChild(boolean child) {
        isChild = child;
    }

    public ArrayList<Category> getChildCategories() {
        return childCategories;
    }

    public void setChildCategories(ArrayList<Category> childCategories) {
        this.childCategories = childCategories;
    }

    public JSONArray getChildArray() {
        return childArray;
    }

    public void setChildArray(JSONArray childArray) {
        this.childArray = childArray;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getRootCategory() {
        return rootCategory;
    }

    public void setRootCategory(String rootCategory) {
        this.rootCategory = rootCategory;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getIsCurrentLevelParent() {
        return isCurrentLevelParent;
    }

    public void setIsCurrentLevelParent(int isCurrentLevelParent) {
        this.isCurrentLevelParent = isCurrentLevelParent;
    }

    public String getPedigree() {
        return pedigree;
    }

    public void setPedigree(String pedigree) {
        this.pedigree = pedigree;
    }

    public boolean isShowSelected() {
        return showSelected;
    }

    public void setShowSelected(boolean showSelected) {
        this.showSelected = showSelected;
    }

    public JSONObject getParentObject() {
        return parentObject;
    }

    public void setParentObject(JSONObject parentObject) {
        this.parentObject = parentObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(id);
        parcel.writeString(value);
        parcel.writeByte((byte) (selected ? 1 : 0));
        parcel.writeString(policyQuestions);
        parcel.writeString(expenseAmount);
        // writeTypedList calls each child's writeToParcel in turn, so the subtree is written
        // recursively.
        parcel.writeTypedList(childCategories);
        parcel.writeByte((byte) (isChild ? 1 : 0));
        parcel.writeString(childArray.toString());
        parcel.writeString(rootCategory);
        parcel.writeString(parentId);
        parcel.writeString(state);
        parcel.writeString(pedigree);
    }

    /**
     * Returns false at the first entry whose state is exactly "1", and true otherwise, including
     * for an empty array. Entries that are not JSON objects are skipped.
     */
    public static boolean checkAllDisabled(JSONArray jsonArray)
    {
        for (int i = 0;i<jsonArray.length();i++)
        {
            try
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String state = MelrodexUtils.jsonStringOrNull(jsonObject,"state");
                if(state.equals("1"))
                    return false;
            }
            catch (JSONException e)
            {

            }
        }
        return true;
    }

    /**
     * Compares names case-insensitively, then breaks ties case-sensitively so the order is total.
     * For "Apple" vs "apple" the first step ties, then 'A' (65) before 'a' (97) puts "Apple"
     * first. Both names must be non-null.
     */
    public static final Comparator<Category> ALPHABETICAL_ORDER = new Comparator<Category>() {
        public int compare(Category m1, Category m2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(m1.getName(), m2.getName());
            if (res == 0) {
                res = m1.getName().compareTo(m2.getName());
            }
            return res;
        }
    };
}
