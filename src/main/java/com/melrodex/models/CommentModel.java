/*
 * Holds one comment from a JSON response and passes it between Android components as a Parcelable.
 * getCommentsArrayListFromJSONArray maps each array entry to a model, one field at a time. The
 * Parcel constructor and writeToParcel must read and write the ten string fields in the same
 * order: commentId, twfsRef, comment, createdOn, createdByJSON, updatedOn, comType, subType,
 * inputLineItem, resourceId.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentModel implements Parcelable {

	private String updatedOn;
	private String createdOn;
	private String comment;
	private String commentId;
	private String twfsRef;
	/**
	 * Holds whatever JSONObject.getString returns for created_by. For a nested object, that is its
	 * JSON text.
	 */
	private String createdByJSON;
	private String comType;
	private String subType;
	private String inputLineItem;
	private String resourceId;

	public CommentModel() {
    }

	protected CommentModel(Parcel in) {
        commentId = in.readString();
        twfsRef = in.readString();
        comment = in.readString();
        createdOn = in.readString();
        createdByJSON = in.readString();
        updatedOn = in.readString();
        comType = in.readString();
        subType = in.readString();
        inputLineItem = in.readString();
        resourceId = in.readString();
    }

    public static final Creator<CommentModel> CREATOR = new Creator<CommentModel>() {
        @Override
        public CommentModel createFromParcel(Parcel in) {
            return new CommentModel(in);
        }

        @Override
        public CommentModel[] newArray(int size) {
            return new CommentModel[size];
        }
    };

    public String getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(String updatedOn) {
		this.updatedOn = updatedOn;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getTwfsRef() {
		return twfsRef;
	}

	public void setTwfsRef(String twfsRef) {
		this.twfsRef = twfsRef;
	}

	public String getCreatedByJSON() {
		return createdByJSON;
	}

	public void setCreatedByJSON(String createdByJSON) {
		this.createdByJSON = createdByJSON;
	}

	/**
	 * Keeps the input order. Each of the ten keys is read with getString, which throws when a key
	 * is missing. An entry that lacks any one key is skipped whole, and parsing goes on with the
	 * next entry. The result is empty for an empty array, and the array itself must be non-null.
	 */
	public static ArrayList<CommentModel> getCommentsArrayListFromJSONArray(JSONArray jsonCommentsArray) {

		ArrayList<CommentModel> commentModelsList = new ArrayList<CommentModel>();

		for(int i = 0; i<jsonCommentsArray.length(); i++) {

			try {

				JSONObject jsonObject = jsonCommentsArray.getJSONObject(i);

				CommentModel commentModel = new CommentModel();

				commentModel.setCommentId(jsonObject.getString("comment_id"));
				commentModel.setTwfsRef(jsonObject.getString("twfs_ref"));
				commentModel.setComment(jsonObject.getString("comment"));
				commentModel.setCreatedOn(jsonObject.getString("created_on"));
				commentModel.setCreatedByJSON(jsonObject.getString("created_by"));
				commentModel.setUpdatedOn(jsonObject.getString("updated_on"));
				commentModel.setComType(jsonObject.getString("com_type"));
				commentModel.setSubType(jsonObject.getString("sub_type"));
                commentModel.setInputLineItem(jsonObject.getString("input_line_item"));
                commentModel.setResourceId(jsonObject.getString("resource_id"));

				commentModelsList.add(commentModel);

			} catch (JSONException e) {

			}
		}
		return commentModelsList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(commentId);
        parcel.writeString(twfsRef);
        parcel.writeString(comment);
        parcel.writeString(createdOn);
        parcel.writeString(createdByJSON);
        parcel.writeString(updatedOn);
        parcel.writeString(comType);
        parcel.writeString(subType);
        parcel.writeString(inputLineItem);
        parcel.writeString(resourceId);
    }

	public String getComType() {
		return comType;
	}

	public void setComType(String comType) {
		this.comType = comType;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

    public String getInputLineItem() {
        return inputLineItem;
    }

    public void setInputLineItem(String inputLineItem) {
        this.inputLineItem = inputLineItem;
    }

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
