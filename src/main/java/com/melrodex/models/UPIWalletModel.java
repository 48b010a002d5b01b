/*
 * Describes a wallet the user can pay from, with its limit, applicability and selection state.
 * Lists of wallets come either from a JSON array or from random values for previews and loading
 * placeholders. Both builders mark at most one applicable wallet as selected, so a list starts
 * with a default choice. Instances pass between components as Parcelables and carry only name,
 * balance, the two flags, source URI and id.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.AppUtils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPIWalletModel implements Parcelable {

    String walletName;
    /**
     * Selection state for a list; each builder sets it on at most one wallet.
     */
    boolean isSelected;
    boolean isApplicable;
    /**
     * Filled from the trans_limit key when parsed and kept as text.
     */
    String availableBalance;
    String sourceURI;
    public boolean isLoader;
    public boolean insufficientBalance;
    String status;
    String walletId;
    String walletType;

    public UPIWalletModel() {
    }

    public String getWalletName() {
        return walletName;
    }

    public void setWalletName(String walletName) {
        this.walletName = walletName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isApplicable() {
        return isApplicable;
    }

    public void setApplicable(boolean applicable) {
        isApplicable = applicable;
    }

    public String getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(String availableBalance) {
        this.availableBalance = availableBalance;
    }

    public boolean isInsufficientBalance() {
        return insufficientBalance;
    }

    public void setInsufficientBalance(boolean insufficientBalance) {
        this.insufficientBalance = insufficientBalance;
    }

    public String getSourceURI() {
        return sourceURI;
    }

    public void setSourceURI(String sourceURI) {
        this.sourceURI = sourceURI;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    public String getWalletType() {
        return walletType;
    }

    public void setWalletType(String walletType) {
        this.walletType = walletType;
    }

    /**
     * Each array element becomes a wallet unless reading it throws a JSONException; that element
     * is then skipped and the loop goes on. Selection is applied only after all fields are read,
     * so a skipped element never uses up the first flag. If no wallet is applicable, none is
     * selected, and an empty array gives an empty list.
     */
    public static ArrayList<UPIWalletModel> parseWalletsJArray(JSONArray jArray) {
        ArrayList<UPIWalletModel> upiWalletModels = new ArrayList<>();
        JSONObject jObject = new JSONObject();
        boolean first = false;
        for (int i = 0; i < jArray.length(); i++) {
            UPIWalletModel upiWalletModel = new UPIWalletModel();
            try {
                jObject = jArray.getJSONObject(i);
                upiWalletModel.setWalletName(AppUtils.jsonStringOrNull(jObject, "wallet_name"));
                upiWalletModel.setWalletId(AppUtils.jsonStringOrNull(jObject, "wallet_id"));
                upiWalletModel.setAvailableBalance(AppUtils.jsonStringOrNull(jObject, "trans_limit"));
                upiWalletModel.setStatus(AppUtils.jsonStringOrNull(jObject, "status"));
                upiWalletModel.setApplicable(AppUtils.jsonBooleanOrTrue(jObject, "wallet_applicable"));
                upiWalletModel.setWalletType(AppUtils.jsonStringOrNull(jObject, "wallet_type"));

                // only the first applicable wallet is preselected
                if (!first && upiWalletModel.isApplicable()) {
                    upiWalletModel.setSelected(true);
                    first = true;
                }
                upiWalletModels.add(upiWalletModel);
            } catch (JSONException ignore) {

            }
        }
        return upiWalletModels;
    }

    public static ArrayList<UPIWalletModel> randomInitializer(boolean isShimmer) {
        String strings[] = {"Reimbursement", "Food", "Imprest", "Medical", "Gift"};
        ArrayList<UPIWalletModel> upiWalletModelArrayList = new ArrayList<>();
        Random rand = new Random();
        // Real lists have 3 to 10 wallets and placeholder lists exactly 4, so index 0 below always
        // exists, and a byte loop counter covers these sizes.
        int size = !isShimmer ? rand.nextInt(8) + 3 : 4;
        for (byte i = 0; i < size; i++) {
            UPIWalletModel upiWalletModel = new UPIWalletModel();
            upiWalletModel.setWalletName(strings[rand.nextInt(5)]);
            // Balance is a whole part from 0 to 98999 plus hundredths: 512 + 37/100.0 gives
            // "512.37", while 512 + 50/100.0 shows as "512.5" because String.valueOf drops
            // trailing zeros.
            upiWalletModel.setAvailableBalance(String.valueOf(rand.nextInt(99000) + rand.nextInt(100) / 100.0));
            // About three wallets in five come out applicable.
            upiWalletModel.setApplicable(rand.nextInt(5) < 3);
            upiWalletModel.setWalletId(AppUtils.randomString(5));
            upiWalletModel.isLoader = isShimmer;
            upiWalletModelArrayList.add(upiWalletModel);
        }
        // Forcing the first wallet to be applicable keeps its preselection valid; placeholder rows
        // stay unselected.
        upiWalletModelArrayList.get(0).setApplicable(true);
        if (!isShimmer)
            upiWalletModelArrayList.get(0).setSelected(true);
        return upiWalletModelArrayList;
    }

    /**
     * Reads the six parcelled fields in writeToParcel's order, with the booleans carried as ints 1
     * or 0. Status, wallet type and the loader and balance flags are not carried, so they come
     * back at their defaults.
     */
    protected UPIWalletModel(Parcel in) {
        walletName = in.readString();
        availableBalance = in.readString();
        isSelected = in.readInt() == 1;
        isApplicable = in.readInt() == 1;
        sourceURI = in.readString();
        walletId = in.readString();
    }

    public static final Creator<UPIWalletModel> CREATOR = new Creator<UPIWalletModel>() {
        @Override
        public UPIWalletModel createFromParcel(Parcel in) {
            return new UPIWalletModel(in);
        }

        @Override
        public UPIWalletModel[] newArray(int size) {
            return new UPIWalletModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(walletName);
        dest.writeString(availableBalance);
        dest.writeInt(isSelected ? 1 : 0);
        dest.writeInt(isApplicable ? 1 : 0);
        dest.writeString(sourceURI);
        dest.writeString(walletId);
    }
}
