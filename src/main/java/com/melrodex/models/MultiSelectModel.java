/*
 * Selectable text entry with an id and a checked flag, parcelled as value, checked byte and id in
 * that order. ALPHABETICAL_ORDER sorts entries by value ignoring case, then falls back to a
 * case-sensitive comparison so entries that differ only in case still get a fixed order.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class MultiSelectModel implements Parcelable {

    private String value;
    private boolean checked = false;
    private String id;

    /**
     * Both values must be non-null. Example: "apple" and "Apple" tie when case is ignored, then
     * compareTo puts "Apple" first because 'A' sorts before 'a'.
     */
    public static final Comparator<MultiSelectModel> ALPHABETICAL_ORDER = new Comparator<MultiSelectModel>() {
        public int compare(MultiSelectModel object1, MultiSelectModel object2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(object1.getValue(), object2.getValue());
            if (res == 0) {
                res = object1.getValue().compareTo(object2.getValue());
            }
            return res;
        }
    };

    public MultiSelectModel() {
    }

    /**
     * Public, and reads in the same order writeToParcel writes.
     */
    public MultiSelectModel(Parcel in) {
        value = in.readString();
        checked = in.readByte() != 0;
        id = in.readString();
    }

    public static final Creator<MultiSelectModel> CREATOR = new Creator<MultiSelectModel>() {
        @Override
        public MultiSelectModel createFromParcel(Parcel in) {
            return new MultiSelectModel(in);
        }

        @Override
        public MultiSelectModel[] newArray(int size) {
            return new MultiSelectModel[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeString(id);
    }
}
