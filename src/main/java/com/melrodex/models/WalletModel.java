/*
 * Holds one wallet's fields and turns server wallet JSON into lists of WalletModel objects. Each
 * static parser walks a JSONArray and copies the same core keys through the setters. When a
 * required key is missing, the parser catches the JSONException and skips that element. Some
 * parsers then filter by status or config flags, and all but one sort with ALPHABETICAL_ORDER. The
 * lookup helpers search those lists by wallet id, default flag or org wallet id. Instances move
 * between Android components through Parcelable, and writeToParcel and the Parcel constructor
 * share one field order.
 */
package com.melrodex.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletModel implements Parcelable {

    /**
     * Android rebuilds instances through createFromParcel, which hands the parcel to the protected
     * Parcel constructor, and newArray sizes arrays for typed parcel reads.
     */
    public static final Creator<WalletModel> CREATOR = new Creator<WalletModel>() {
        @Override
        public WalletModel createFromParcel(Parcel in) {
            return new WalletModel(in);
        }

        @Override
        public WalletModel[] newArray(int size) {
            return new WalletModel[size];
        }

    };
    /**
     * Compares names case-insensitively first and falls back to a case-sensitive compareTo only on
     * a tie, so the order is total. Example: "bank" vs "Bank" ties case-insensitively, then 'B'
     * (66) sorts before 'b' (98), so "Bank" comes first. Every wallet being sorted needs a
     * non-null name.
     */
    public final static Comparator<WalletModel> ALPHABETICAL_ORDER = new Comparator<WalletModel>() {
        public int compare(WalletModel w1, WalletModel w2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(w1
                    .getWallet_name(), w2.getWallet_name());
            if (res == 0) {
                res = w1.getWallet_name().compareTo(w2.getWallet_name());
            }
            return res;
        }
    };
    /**
     * Public and also reachable through setOrgWalletId. Among the parsers in this class, only
     * getWalletList(JSONArray) fills it, from org_wallet.org_wallet_id.
     * defaultWalletModelForExpenseType matches on this value.
     */
    public String orgWalletId;

    /**
     * Read order must match writeToParcel exactly. Fields not in the parcel keep their initializer
     * values: selected comes back false.
     */
    protected WalletModel(Parcel in) {
        user_id = in.readString();
        wallet_id = in.readString();
        balance = in.readString();
        wallet_name = in.readString();
        type = in.readString();
        walletStatus = in.readInt();
        isDefault = in.readString();
        // Each boolean arrives as one byte, where any non-zero byte means true, matching the 1 or
        // 0 that writeToParcel writes.
        walletSlidded = in.readByte() != 0;
        isReportCreation = in.readByte() != 0;
        card_ids = in.readString();
        card_nums = in.readString();
        bankTransferAllowed = in.readByte() != 0;
        orgWalletId = in.readString();
        shadowCredit = in.readString();
    }

    /**
     * Card ids and numbers start as empty strings, not null. No parser here sets them, so they
     * change only through their setters or the parcel.
     */
    private String card_ids = "";
    private String card_nums = "";
    private String user_id;
    private String wallet_id;
    /**
     * Filled from the server key trans_limit and kept as the raw string, with no numeric parsing.
     */
    private String balance;
    private String wallet_name;
    /**
     * No parser in this class sets type, so it changes only through setType or the parcel.
     */
    private String type;
    /**
     * Status codes as the parsers use them: the active filters keep only 0, getWalletMoneyRequest
     * also accepts 1, and the getWalletList overloads drop 2.
     */
    private int walletStatus;
    /**
     * Kept as the server's string. The default-wallet lookups compare it to "true" ignoring case,
     * so "TRUE" also marks the default.
     */
    private String isDefault;
    private boolean walletSlidded;
    private boolean isReportCreation;
    // a new field to store the selection state
    private boolean selected;
    /**
     * Starts true, so a wallet whose JSON lacks wallet_config stays transfer-allowed. So does any
     * wallet from a parser that never reads emp_transfer_w_to_ba.
     */
    private boolean bankTransferAllowed = true;
    /**
     * Read with MelrodexUtils.jsonStringOrNull rather than getString in every parser that sets it.
     */
    private String shadowCredit;

    /**
     * Sets only the name; every other field keeps its initializer or Java default.
     */
    public WalletModel(String wallet_name) {
        super();
        this.wallet_name = wallet_name;
    }

    public WalletModel() {
        super();
    }

    /**
     * Returns the first wallet whose isDefault string equals "true" ignoring case. Returns null
     * when the list is null, empty or has no default.
     */
    public static WalletModel defaultWalletModel(ArrayList<WalletModel> wallets) {
        WalletModel walletModel = null;

        if (wallets != null) {
            for(int i=0; i<wallets.size(); i++){
                WalletModel w = wallets.get(i);
                if(w.isDefault().equalsIgnoreCase("true")){
                    walletModel = w;
                    break;
                }
            }
        }

        return walletModel;
    }

    /**
     * Returns the first wallet whose orgWalletId equals the argument, skipping wallets with no
     * orgWalletId. A null argument matches nothing, since equals(null) is false, so the result is
     * null.
     */
    public static WalletModel defaultWalletModelForExpenseType(String orgWalletId, ArrayList<WalletModel> wallets) {
        WalletModel walletModel = null;
        if (wallets != null) {
            for (int i = 0; i < wallets.size(); i++) {
                WalletModel w = wallets.get(i);
                if (w.getOrgWalletId() != null && w.getOrgWalletId().equals(orgWalletId)) {
                    walletModel = w;
                    break;
                }
            }
        }

        return walletModel;
    }

    /**
     * Returns the index of the first default wallet found from index 1 onward, or 0 otherwise.
     * Index 0 is never tested, so 0 stands both for the fallback and for a default in the first
     * slot. Example: with [A, B(default), C] it returns 1; with [A(default), B] the loop finds
     * nothing and it returns 0.
     */
    public static int defaultWalletPosition(ArrayList<WalletModel> wallets) {
        if (wallets != null) {
            for (int i = 1; i < wallets.size(); i++) {
                WalletModel w = wallets.get(i);
                if(w.isDefault().equalsIgnoreCase("true")){
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * In this, we are getting all wallets.
     * @param data Json Array
     * @return Arrays of Wallets
     */
    public static ArrayList<WalletModel> getAllWallets(
            JSONArray data) {
        ArrayList<WalletModel> wallets = new ArrayList<WalletModel>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject obj;
            try {
                // Every key read with getString, getInt or getJSONObject is required. A missing
                // one throws JSONException, the empty catch drops just that element, and the loop
                // moves on.
                obj = data.getJSONObject(i);
                WalletModel w = new WalletModel();
                w.setWallet_name(obj.getString("wallet_name"));
                w.setWallet_id(obj.getString("wallet_id"));
                w.setBalance(obj.getString("trans_limit"));
                w.setUser_id(obj.getString("user_id"));
                w.setWalletStatus(obj.getInt("status"));
                w.setDefault(obj.getString("is_default"));
                // Here org_wallet, wallet_config and expense_report are all required, so a wallet
                // lacking any of them is left out. bankTransferAllowed is not read and keeps its
                // default true. No status filter is applied.
                JSONObject orgWallet = obj.getJSONObject("org_wallet");
                JSONObject config = orgWallet.getJSONObject("wallet_config");
                w.setReportCreation(config.getBoolean("expense_report"));
                w.setShadowCredit(MelrodexUtils.jsonStringOrNull(obj, "shadow_credit"));
                wallets.add(w);

            } catch (JSONException e) {
            }
        }
        // Sorting happens after all elements are parsed, so the input array order is not kept.
        Collections.sort(wallets, ALPHABETICAL_ORDER);
        return wallets;
    }

    /**
     * This is used to get all wallets inside Organization.
     * @param data Json Array
     * @return an arraylist of the wallets under the organization.
     */
    public static ArrayList<WalletModel> getOrgWalletList(JSONArray data) {
        ArrayList<WalletModel> wallets = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject obj;
            try {
                obj = data.getJSONObject(i);
                WalletModel w = new WalletModel();
                w.setWallet_name(obj.getString("wallet_name"));
                // The org wallet id is stored in wallet_id, the field the id lookups compare. Only
                // name and id are filled, and status stays 0.
                w.setWallet_id(obj.getString("org_wallet_id"));
                wallets.add(w);

            } catch (JSONException e) {
            }
        }
        Collections.sort(wallets, ALPHABETICAL_ORDER);
        return wallets;
    }

    /**
     * Get all active organization wallets (status 0).
     * @param data Json array
     */
    public static ArrayList<WalletModel> getOrgWalletListActive(JSONArray data) {
        ArrayList<WalletModel> wallets = new ArrayList<WalletModel>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject obj;
            try {
                obj = data.getJSONObject(i);
                WalletModel w = new WalletModel();
                w.setWallet_name(obj.getString("wallet_name"));
                w.setWallet_id(obj.getString("org_wallet_id"));
                w.setWalletStatus(obj.getInt("status"));
                // Only status 0 wallets are added; others are parsed and discarded.
                if (w.isWalletStatus() == 0) {
                    wallets.add(w);
                }
            } catch (JSONException ignored) {
            }
        }
        Collections.sort(wallets, ALPHABETICAL_ORDER);
        return wallets;
    }

    /**
     * Parses json as an object and returns the index of the first wallet whose wallet_id equals
     * its "id". It also returns 0 for null json, unparsable json, a missing "id" key or no match,
     * so callers can't tell these apart from a match at index 0. Example: ids [a, b, c] with
     * {"id":"b"} give 1, and with {"id":"z"} give 0.
     */
    public static int getWallet(String json, ArrayList<WalletModel> wallets) {
        int result = 0;

        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                // obj.getString("id") runs on each pass. If "id" is missing, the first pass
                // throws, the catch runs and result stays 0. An empty list never reads "id".
                for (int i = 0; i < wallets.size(); i++) {
                    if (wallets.get(i).getWallet_id() != null
                            && wallets.get(i).getWallet_id()
                            .equals(obj.getString("id"))) {
                        result = i;
                        break;
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Same index search as getWallet but with the id given directly. It returns 0 when wallet_id
     * is null or unmatched.
     */
    public static int getWalletById(String wallet_id, ArrayList<WalletModel> wallets) {
        int result = 0;

        if (wallet_id != null) {
                for (int i = 0; i < wallets.size(); i++) {
                    if (wallets.get(i).getWallet_id() != null
                            && wallets.get(i).getWallet_id()
                            .equals(wallet_id)) {
                        result = i;
                        break;
                    }
                }
            }
        return result;
    }

    /**
     * Returns the "id" string of the JSON object. It gives null when json is null, is not an
     * object or lacks "id", because any Exception is swallowed.
     */
    public static String getWalletId(String json) {
        String result = null;

        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                return obj.getString("id");
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Parses jsonResponse as a JSON array. If the string is not an array, the outer catch leaves
     * the list empty. Each element goes through the same required keys as the other parsers, and
     * status 2 wallets are dropped.
     */
    public static ArrayList<WalletModel> getWalletList(String jsonResponse,
                                                       CardModel selectedCard) {
        ArrayList<WalletModel> wallets = new ArrayList<WalletModel>();
        try {

            JSONArray arr = new JSONArray(jsonResponse);
            for (int i = 0; i < arr.length(); i++) {

                JSONObject obj;
                try {
                    obj = arr.getJSONObject(i);
                    WalletModel w = new WalletModel();

                    w.setWallet_name(obj.getString("wallet_name"));
                    w.setWallet_id(obj.getString("wallet_id"));
                    w.setBalance(obj.getString("trans_limit"));
                    w.setUser_id(obj.getString("user_id"));
                    w.setWalletStatus(obj.getInt("status"));
                    w.setDefault(obj.getString("is_default"));
                    w.setShadowCredit(MelrodexUtils.jsonStringOrNull(obj, "shadow_credit"));
                    // org_wallet is required here, since getJSONObject throws, but wallet_config
                    // may be missing. When wallet_config is present, expense_report is required
                    // and emp_transfer_w_to_ba falls back to true.
                    JSONObject orgWallet = MelrodexUtils.jsonObjectOrNull(obj.getJSONObject("org_wallet"), "wallet_config");
                    if (orgWallet != null) {
                        w.setReportCreation(orgWallet.getBoolean("expense_report"));
                        w.setBankTransferAllowed(MelrodexUtils.jsonBooleanOrDefault(orgWallet, "emp_transfer_w_to_ba", true));
                    }
                    if (w.isWalletStatus() != 2) {
                        wallets.add(w);
                    }
                } catch (JSONException e) {
                }
            }
            // The sort sits inside the outer try, so it runs only when the whole string parsed as
            // an array.
            Collections.sort(wallets, ALPHABETICAL_ORDER);
        } catch (Exception e) {
        }
        return wallets;
    }

    /**
     * Same as the string overload except that org_wallet is optional too. This is the only parser
     * here that records orgWalletId.
     */
    public static ArrayList<WalletModel> getWalletList(JSONArray data) {
        ArrayList<WalletModel> wallets = new ArrayList<WalletModel>();
        for (int i = 0; i < data.length(); i++) {

            JSONObject obj;
            try {
                obj = data.getJSONObject(i);
                WalletModel w = new WalletModel();
                w.setWallet_name(obj.getString("wallet_name"));
                w.setWallet_id(obj.getString("wallet_id"));
                w.setBalance(obj.getString("trans_limit"));
                w.setUser_id(obj.getString("user_id"));
                w.setWalletStatus(obj.getInt("status"));
                w.setDefault(obj.getString("is_default"));
                w.setShadowCredit(MelrodexUtils.jsonStringOrNull(obj, "shadow_credit"));
                // A missing org_wallet leaves expense_report false, bank transfer true and
                // orgWalletId null, and the wallet is still kept.
                JSONObject orgWallet = MelrodexUtils.jsonObjectOrNull(obj, "org_wallet");
                if (orgWallet != null) {
                    JSONObject walletConfiguration = MelrodexUtils.jsonObjectOrNull(orgWallet, "wallet_config");
                    if (walletConfiguration != null) {
                        w.setReportCreation(walletConfiguration.getBoolean("expense_report"));
                        w.setBankTransferAllowed(MelrodexUtils.jsonBooleanOrDefault(walletConfiguration, "emp_transfer_w_to_ba", true));
                    }
                    w.setOrgWalletId(MelrodexUtils.jsonStringOrNull(orgWallet, "org_wallet_id"));
                }
                if (w.isWalletStatus() != 2) {
                    wallets.add(w);
                }
            } catch (JSONException e) {
            }
        }
        Collections.sort(wallets, ALPHABETICAL_ORDER);
        return wallets;
    }

    /**
     * Stamps every parsed wallet with the given slidded flag. Unlike the other parsers it does not
     * sort, so the result keeps the array order minus status 2 wallets.
     */
    public static ArrayList<WalletModel> getWalletList(JSONArray data,
                                                       boolean slidded) {
        ArrayList<WalletModel> wallets = new ArrayList<WalletModel>();
        for (int i = 0; i < data.length(); i++) {

            JSONObject obj;
            try {
                obj = data.getJSONObject(i);
                WalletModel w = new WalletModel();
                w.setWallet_name(obj.getString("wallet_name"));
                w.setWallet_id(obj.getString("wallet_id"));
                w.setBalance(obj.getString("trans_limit"));
                w.setUser_id(obj.getString("user_id"));
                w.setWalletStatus(obj.getInt("status"));
                w.setDefault(obj.getString("is_default"));
                w.setWalletSlidded(slidded);
                w.setShadowCredit(MelrodexUtils.jsonStringOrNull(obj, "shadow_credit"));
                JSONObject orgWallet = MelrodexUtils.jsonObjectOrNull(obj.getJSONObject("org_wallet"), "wallet_config");
                if (orgWallet != null) {
                    w.setReportCreation(orgWallet.getBoolean("expense_report"));
                    w.setBankTransferAllowed(MelrodexUtils.jsonBooleanOrDefault(orgWallet, "emp_transfer_w_to_ba", true));
                }
                if (w.isWalletStatus() != 2) {
                    wallets.add(w);
                }
            } catch (JSONException e) {
            }
        }
        return wallets;
    }

    /**
     * Active Wallets are the wallets that are normal to use (status 0).
     *
     * @param data Json array
     */
    public static ArrayList<WalletModel> getWalletListActive(JSONArray data) {
        ArrayList<WalletModel> wallets = new ArrayList<WalletModel>();

        for (int i = 0; i < data.length(); i++) {

            JSONObject obj;
            try {

                obj = data.getJSONObject(i);
                WalletModel w = new WalletModel();
                w.setWallet_name(obj.getString("wallet_name"));
                w.setWallet_id(obj.getString("wallet_id"));
                w.setBalance(obj.getString("trans_limit"));
                w.setUser_id(obj.getString("user_id"));
                w.setWalletStatus(obj.getInt("status"));
                w.setDefault(obj.getString("is_default"));
                // org_wallet is required and fetched before the optional wallet_config, so a
                // wallet without org_wallet is dropped.
                JSONObject orgWallet = obj.getJSONObject("org_wallet");
                w.setShadowCredit(MelrodexUtils.jsonStringOrNull(obj, "shadow_credit"));
                JSONObject config = MelrodexUtils.jsonObjectOrNull(orgWallet, "wallet_config");
                if (config != null) {
                    w.setReportCreation(config.getBoolean("expense_report"));
                    w.setBankTransferAllowed(MelrodexUtils.jsonBooleanOrDefault(config, "emp_transfer_w_to_ba", true));
                }
                if (w.isWalletStatus() == 0) {
                    wallets.add(w);
                }
            } catch (JSONException e) {
            }
        }
        Collections.sort(wallets, ALPHABETICAL_ORDER);
        return wallets;
    }

    /**
     * Returns the list entry whose wallet_id equals the JSON "id". If none matches, it builds a
     * new WalletModel that is not added to the list, holding only that id and the JSON "name".
     * Null or unparsable json leaves the result null. So does a missing "id" when the list is not
     * empty.
     */
    public static WalletModel getWalletModel(String json,
                                             ArrayList<WalletModel> wallets) {
        WalletModel result = null;

        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                for (int i = 0; i < wallets.size(); i++) {
                    if (wallets.get(i).getWallet_id() != null
                            && wallets.get(i).getWallet_id()
                            .equals(obj.getString("id"))) {
                        result = wallets.get(i);
                        break;
                    }
                }
                if (result == null) {
                    String wallet_id = MelrodexUtils.jsonStringOrNull(obj, "id");
                    if (wallet_id != null) {
                        WalletModel w = new WalletModel();
                        w.setWallet_id(wallet_id);
                        String json_name = MelrodexUtils.jsonStringOrNull(obj, "name");
                        // An empty name instead of null keeps toString and ALPHABETICAL_ORDER from
                        // getting null for this new wallet.
                        w.setWallet_name(json_name != null ? json_name : "");
                        result = w;
                    }
                }

            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Same search as getWalletById but returns the wallet itself. It returns null rather than
     * index 0 when nothing matches or wallet_id is null, and it never builds a new wallet.
     */
    public static WalletModel getWalletModelById(String wallet_id,
                                             ArrayList<WalletModel> wallets) {
        WalletModel result = null;

        if (wallet_id != null) {
            for (int i = 0; i < wallets.size(); i++) {
                if (wallets.get(i).getWallet_id() != null && wallets.get(i).getWallet_id().equals(wallet_id)) {
                    result = wallets.get(i);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Keeps wallets whose status is 0 or 1 and whose wallet_config allows money requests, then
     * sorts them. org_wallet and wallet_config are required for every element.
     */
    public static ArrayList<WalletModel> getWalletMoneyRequest(JSONArray data) {

        ArrayList<WalletModel> wallets = new ArrayList<WalletModel>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj;
            try {
                obj = data.getJSONObject(i);
                WalletModel w = new WalletModel();
                w.setWallet_name(obj.getString("wallet_name"));
                w.setWallet_id(obj.getString("wallet_id"));
                w.setBalance(obj.getString("trans_limit"));
                w.setUser_id(obj.getString("user_id"));
                w.setWalletStatus(obj.getInt("status"));
                w.setDefault(obj.getString("is_default"));
                JSONObject orgWallet = obj.getJSONObject("org_wallet");
                JSONObject configObj = orgWallet.getJSONObject("wallet_config");
                // money_request_allowed is read only for status 0 or 1. A wallet of another status
                // without that key is skipped without throwing.
                if (w.isWalletStatus() == 0 || w.isWalletStatus() == 1) {
                    boolean isMoneyRequest = configObj
                            .getBoolean("money_request_allowed");
                    if (isMoneyRequest) {
                        wallets.add(w);
                    }
                }
            } catch (JSONException e) {
            }
        }
        Collections.sort(wallets, ALPHABETICAL_ORDER);
        return wallets;
    }

    /**
     * Method to give a list of wallets to which a bank transfer can be made
     *
     * @return list of wallets
     */
    public static ArrayList<WalletModel> getWalletsAllowedForBankTransfer(Context context) {
        ArrayList<WalletModel> wallets = new ArrayList<WalletModel>();
        // The source array comes from PrefsUtils.getWallets rather than a parameter, so the result
        // follows whatever that returns at call time.
        JSONArray jArray = PrefsUtils.getWallets(context);

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject wObj;
            try {
                wObj = jArray.getJSONObject(i);
                WalletModel w = new WalletModel();
                w.setWallet_name(wObj.getString("wallet_name"));
                w.setWallet_id(wObj.getString("wallet_id"));
                w.setBalance(wObj.getString("trans_limit"));
                w.setUser_id(wObj.getString("user_id"));
                w.setWalletStatus(wObj.getInt("status"));
                w.setDefault(wObj.getString("is_default"));
                JSONObject orgWallet = wObj.getJSONObject("org_wallet");
                w.setShadowCredit(MelrodexUtils.jsonStringOrNull(wObj, "shadow_credit"));
                JSONObject config = MelrodexUtils.jsonObjectOrNull(orgWallet, "wallet_config");
                if (config != null) {
                    w.setReportCreation(config.getBoolean("expense_report"));
                    w.setBankTransferAllowed(MelrodexUtils.jsonBooleanOrDefault(config, "emp_transfer_w_to_ba", true));
                }

                // Needs status 0 and the transfer flag. A wallet without wallet_config keeps the
                // default true and is included.
                if (w.isWalletStatus() == 0 && w.isBankTransferAllowed()) {
                    wallets.add(w);
                }
            } catch (JSONException e) {
            }
        }

        Collections.sort(wallets, ALPHABETICAL_ORDER);
        return wallets;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order field for field. A new field
        // has to go in at the same position in both, or every later read gets shifted data.
        dest.writeString(user_id);
        dest.writeString(wallet_id);
        dest.writeString(balance);
        dest.writeString(wallet_name);
        dest.writeString(type);
        dest.writeInt(walletStatus);
        dest.writeString(isDefault);
        dest.writeByte((byte) (walletSlidded ? 1 : 0));
        dest.writeByte((byte) (isReportCreation ? 1 : 0));
        dest.writeString(card_ids);
        dest.writeString(card_nums);
        dest.writeByte((byte) (bankTransferAllowed ? 1 : 0));
        dest.writeString(orgWalletId);
        dest.writeString(shadowCredit);
    }

    public String getOrgWalletId() {
        return orgWalletId;
    }

    public void setOrgWalletId(String orgWalletId) {
        this.orgWalletId = orgWalletId;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getWallet_id() {
        return wallet_id;
    }

    public void setWallet_id(String wallet_id) {
        this.wallet_id = wallet_id;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getWallet_name() {
        return wallet_name;
    }

    public void setWallet_name(String wallet_name) {
        this.wallet_name = wallet_name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the raw string, not a boolean, so callers compare it the way defaultWalletModel
     * does.
     */
    public String isDefault() {
        return isDefault;
    }

    public void setDefault(String string) {
        isDefault = string;
    }

    /**
     * Returns the int status code despite the is- prefix; see walletStatus for the codes the
     * parsers act on.
     */
    public int isWalletStatus() {
        return walletStatus;
    }

    public void setWalletStatus(int walletStatus) {
        this.walletStatus = walletStatus;
    }

    public boolean isWalletSlidded() {
        return walletSlidded;
    }

    public void setWalletSlidded(boolean walletSlidded) {
        this.walletSlidded = walletSlidded;
    }

    public boolean isReportCreation() {
        return isReportCreation;
    }

    public void setReportCreation(boolean isReportCreation) {
        this.isReportCreation = isReportCreation;
    }

    @Override
    public String toString() {
        // Text display of a wallet is its name, which is null if the name was never set.
        return wallet_name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isBankTransferAllowed() {
        return bankTransferAllowed;
    }

    public void setBankTransferAllowed(boolean bankTransferAllowed) {
        this.bankTransferAllowed = bankTransferAllowed;
    }

    public String getShadowCredit() {
        return shadowCredit;
    }

    public void setShadowCredit(String shadowCredit) {
        this.shadowCredit = shadowCredit;
    }

    public String getCard_ids() {
        return card_ids;
    }

    public void setCard_ids(String card_ids) {
        this.card_ids = card_ids;
    }

    public String getCard_nums() {
        return card_nums;
    }

    public void setCard_nums(String card_nums) {
        this.card_nums = card_nums;
    }
}
