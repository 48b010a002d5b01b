/*
 * Groups the comments of one travel request under its name and id, with a flag for whether they
 * are shown, and can be passed between Android components as a Parcel. Only trName and trId are
 * written and read back; trComments and showComments are not parceled, so a copy rebuilt from a
 * parcel has no comment list and showComments false.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TrCommentGroupModel implements Parcelable {
    private String trName, trId;
    private ArrayList<CommentModel> trComments;
    /**
     * Starts false, including in objects built from a Parcel, because this field is never read
     * from one.
     */
    private boolean showComments = false;

    public TrCommentGroupModel() {
    }

    /**
     * Reads trName then trId, the order writeToParcel uses; trComments stays null here.
     */
    protected TrCommentGroupModel(Parcel in) {
        trName = in.readString();
        trId = in.readString();
    }

    public static final Creator<TrCommentGroupModel> CREATOR = new Creator<TrCommentGroupModel>() {
        @Override
        public TrCommentGroupModel createFromParcel(Parcel in) {
            return new TrCommentGroupModel(in);
        }

        @Override
        public TrCommentGroupModel[] newArray(int size) {
            return new TrCommentGroupModel[size];
        }
    };

    public String getTrName() {
        return trName;
    }

    public void setTrName(String trName) {
        this.trName = trName;
    }

    public String getTrId() {
        return trId;
    }

    public void setTrId(String trId) {
        this.trId = trId;
    }

    /**
     * Can return null, both on a new object and on one rebuilt from a parcel, until setTrComments
     * is called.
     */
    public ArrayList<CommentModel> getTrComments() {
        return trComments;
    }

    public void setTrComments(ArrayList<CommentModel> trComments) {
        this.trComments = trComments;
    }

    public boolean isShowComments() {
        return showComments;
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trName);
        dest.writeString(trId);
    }
}
