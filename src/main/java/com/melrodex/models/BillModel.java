package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attachment (bill image or file) of an expense, trip, request or field. A synced bill is
 * already on the server: its url is the server's and its id the server's attachment id. An
 * unsynced one is a local file still to upload. Type 1 marks the "add bill" entry that heads the
 * lists; name is what that entry shows. delete marks a synced bill to remove on save.
 */
public class BillModel implements Parcelable {

    String id;
    String name;
    String url;
    int type;
    boolean sync;
    boolean delete;

    public BillModel() {

    }

    protected BillModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        type = in.readInt();
        sync = in.readByte() != 0;
        delete = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(type);
        dest.writeByte((byte) (sync ? 1 : 0));
        dest.writeByte((byte) (delete ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BillModel> CREATOR = new Creator<BillModel>() {
        @Override
        public BillModel createFromParcel(Parcel in) {
            return new BillModel(in);
        }

        @Override
        public BillModel[] newArray(int size) {
            return new BillModel[size];
        }
    };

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
