package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reason a card transaction can be disputed: its id (such as "ATM_CASH_NOT_DISPENSED"), which
 * the dispute screens branch on and submit, and the name shown for it.
 */
public class CardTxnDisputeModel implements Parcelable {

    String id;
    String name;

    public CardTxnDisputeModel() {

    }

    protected CardTxnDisputeModel(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CardTxnDisputeModel> CREATOR = new Creator<CardTxnDisputeModel>() {
        @Override
        public CardTxnDisputeModel createFromParcel(Parcel in) {
            return new CardTxnDisputeModel(in);
        }

        @Override
        public CardTxnDisputeModel[] newArray(int size) {
            return new CardTxnDisputeModel[size];
        }
    };

    /**
     * Reads the dispute reasons answer, a JSON array of {"id", "name"} objects, in order. Text
     * that is not an array gives an empty list; an entry that is not an object is skipped.
     */
    public static ArrayList<CardTxnDisputeModel> getListOfDisputes(String json) {
        ArrayList<CardTxnDisputeModel> disputes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null)
                    continue;
                CardTxnDisputeModel dispute = new CardTxnDisputeModel();
                dispute.id = MelrodexUtils.jsonStringOrNull(object, "id");
                dispute.name = MelrodexUtils.jsonStringOrNull(object, "name");
                disputes.add(dispute);
            }
        } catch (JSONException ignored) {
        }
        return disputes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
