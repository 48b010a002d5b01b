/*
 * Builds currency lists from server JSON arrays whose entries carry currency_name, currency_code
 * and alpha_code, and turns alpha codes into display symbols. getCurrencyMap is the shared parser:
 * getCurrencyList and getOrgCurrencyList look codes up in its map, while getCurrencyListAll parses
 * every entry itself and flags the user's default. getCurrency and getDefaultCurrency then scan
 * the resulting lists. getCurrencyText and getDefaultCurrencyText call each other, with the
 * default code read from SharedPreferences, and instances cross Android components as Parcelables.
 */
package com.melrodex.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lookups here match on code with String.equals; the same instance can sit in a map and a list, so
 * setDefaultCurrency changes it in both.
 */
public class CurrencyModel implements Parcelable {
    private String name;
    private String code;
    private String alphaCode;
    private String exchangeRate;
    private boolean defaultCurrency;

    public CurrencyModel() {
    }

    /**
     * Reads in the exact order writeToParcel writes: name, code, alphaCode, then the default flag
     * as a byte where any nonzero value means true.
     */
    protected CurrencyModel(Parcel in) {
        name = in.readString();
        code = in.readString();
        alphaCode = in.readString();
        defaultCurrency = in.readByte() != 0;
    }

    public CurrencyModel(String name) {
        this.name = name;
    }

    /**
     * Linear scan returning the first entry whose code equals currencyCode; a null code returns
     * null without scanning, as does a code with no match.
     */
    public static CurrencyModel getCurrency(String currencyCode, ArrayList<CurrencyModel> allCurrencies) {
        if (currencyCode != null) {
            for (CurrencyModel currencyModel : allCurrencies) {
                if (currencyModel.getCode().equals(currencyCode)) {
                    return currencyModel;
                }
            }
        }
        return null;
    }

    /**
     * allCurrencies is searched to the end before userCurrencies, so a code present in both
     * resolves to the allCurrencies instance.
     */
    public static CurrencyModel getCurrency(String currencyCode, ArrayList<CurrencyModel> allCurrencies, ArrayList<CurrencyModel> userCurrencies) {
        if (currencyCode != null) {
            for (CurrencyModel currencyModel : allCurrencies) {
                if (currencyModel.getCode().equals(currencyCode)) {
                    return currencyModel;
                }
            }
            for (CurrencyModel currencyModel : userCurrencies) {
                if (currencyModel.getCode().equals(currencyCode)) {
                    return currencyModel;
                }
            }
        }
        return null;
    }

    /**
     * Resolves each code in the user's allowed_currency array through getCurrencyMap, keeping the
     * array's order; a code the map lacks adds a null element. If allowed_currency is missing, the
     * catch returns the list empty.
     */
    public static ArrayList<CurrencyModel> getCurrencyList(JSONArray allCurrencies, JSONObject user) {
        HashMap<String, CurrencyModel> currencyMap = getCurrencyMap(allCurrencies);
        ArrayList<CurrencyModel> currencies = new ArrayList<>();
        try {
            JSONArray userCurrencies = user.getJSONArray("allowed_currency");
            for (int i = 0; i < userCurrencies.length(); i++) {
                currencies.add(currencyMap.get(userCurrencies.getString(i)));
            }
        } catch (JSONException je) {
        }
        return currencies;
    }

    /**
     * Parses every entry itself, so order follows the JSON array and duplicate codes stay as
     * separate items. An entry missing any of the three keys is skipped by the per-item catch.
     * Each code is compared with the user's default_curr, and every matching entry is flagged.
     */
    public static ArrayList<CurrencyModel> getCurrencyListAll(JSONArray allCurrencies, JSONObject user) {
        ArrayList<CurrencyModel> currencies = new ArrayList<>();
        for (int i = 0; i < allCurrencies.length(); i++) {
            try {
                JSONObject jsonObject = allCurrencies.getJSONObject(i);
                CurrencyModel currencyModel = new CurrencyModel();
                currencyModel.setName(jsonObject.getString("currency_name"));
                currencyModel.setCode(jsonObject.getString("currency_code"));
                currencyModel.setAlphaCode(jsonObject.getString("alpha_code"));
                String defaultCurrencyCode = MelrodexUtils.jsonStringOrNull(user, "default_curr");
                if (defaultCurrencyCode != null && currencyModel.getCode().equals(defaultCurrencyCode)) {
                    currencyModel.setDefaultCurrency(true);
                }
                currencies.add(currencyModel);

            } catch (JSONException je) {
            }

        }
        return currencies;
    }


    /**
     * Keys are currency codes, so a later entry with the same code replaces an earlier one. The
     * per-item catch drops only an entry lacking one of the three keys, and the rest still parse.
     * No default flag is set here.
     */
    public static HashMap<String, CurrencyModel> getCurrencyMap(JSONArray allCurrencies) {
        HashMap<String, CurrencyModel> map = new HashMap<>();
        for (int i = 0; i < allCurrencies.length(); i++) {
            try {
                JSONObject jsonObject = allCurrencies.getJSONObject(i);
                CurrencyModel currencyModel = new CurrencyModel();
                currencyModel.setName(jsonObject.getString("currency_name"));
                currencyModel.setCode(jsonObject.getString("currency_code"));
                currencyModel.setAlphaCode(jsonObject.getString("alpha_code"));
                map.put(currencyModel.getCode(), currencyModel);
            } catch (JSONException je) {
            }
        }
        return map;
    }

    /**
     * Delegates with the model's alpha code, so a model whose alpha code is null falls through to
     * the preference-based default text.
     */
    public static String getCurrencyText(Context context, CurrencyModel currencyModel) {
        return getCurrencyText(context, currencyModel.getAlphaCode());
    }

    /**
     * Matches five alpha codes to symbols, ignoring case; the INR symbol comes from MelrodexUtils
     * using the context. Any other non-null code is returned unchanged, e.g. "chf" stays "chf".
     * Only a null code reaches getDefaultCurrencyText.
     */
    public static String getCurrencyText(Context context, String currencyText) {
        if (currencyText != null) {
            if (currencyText.equalsIgnoreCase("inr")) {
                return MelrodexUtils.getInrSymbol(context);
            } else if (currencyText.equalsIgnoreCase("USD")) {
                return "$";
            } else if (currencyText.equalsIgnoreCase("EUR")) {
                return "€";
            } else if (currencyText.equalsIgnoreCase("GBP")) {
                return "£";
            } else if (currencyText.equalsIgnoreCase("JPY")) {
                return "¥";
            }
            return currencyText;
        }
        // getDefaultCurrencyText always passes a non-null string back in, so this mutual call ends
        // after one round.
        return getDefaultCurrencyText(context);
    }

    /**
     * Returns the first flagged entry in list order, or null when none is flagged; getCurrencyMap
     * never sets the flag, so lists built only from it yield null.
     */
    public static CurrencyModel getDefaultCurrency(ArrayList<CurrencyModel> allCurrencies) {
        for (CurrencyModel currencyModel : allCurrencies) {
            if (currencyModel.isDefaultCurrency()) {
                return currencyModel;
            }
        }
        return null;
    }

    /**
     * When the "defaultCurrency" key is absent, the "" default is non-null, so getCurrencyText
     * returns it as is rather than calling back here.
     */
    public static String getDefaultCurrencyText(Context context) {
        SharedPreferences prefs = PrefsUtils.getPrefs(context);
        String currencyText = prefs.getString("defaultCurrency", "");
        return getCurrencyText(context, currencyText);
    }

    /**
     * The organization's default currency is flagged and added first, then each code in
     * "other_curr_list". The final sort is by name, so the default does not stay first. A
     * default code that is not found in allCurrencies is skipped.
     */
    public static ArrayList<CurrencyModel> getOrgCurrencyList(JSONArray allCurrencies, JSONObject organization) {
        // A fresh map is built on each call, so the default flag set below touches only this
        // call's objects.
        HashMap<String, CurrencyModel> currencyMap = getCurrencyMap(allCurrencies);
        ArrayList<CurrencyModel> currencies = new ArrayList<>();
        String defaultCurrencyCode = MelrodexUtils.jsonStringOrNull(organization, "default_curr");
        if (defaultCurrencyCode != null && !defaultCurrencyCode.isEmpty()) {
            CurrencyModel currency = currencyMap.get(defaultCurrencyCode);
            if (currency != null) {
                currency.setDefaultCurrency(true);
                currencies.add(currency);
            }
        }
        try {
            JSONArray organizationCurrencies = organization.getJSONArray("other_curr_list");
            for (int i = 0; i < organizationCurrencies.length(); i++) {
                currencies.add(currencyMap.get(organizationCurrencies.getString(i)));
            }
        } catch (JSONException je) {
        }
        Collections.sort(currencies, ALPHABETICAL_ORDER);
        return currencies;
    }

    public String getAlphaCode() {
        return alphaCode;
    }

    public String getCode() {
        return code;
    }

    public String getCurrencyText() {
        return alphaCode != null ? alphaCode : toString();
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultCurrency() {
        return defaultCurrency;
    }

    public void setAlphaCode(String alphaCode) {
        this.alphaCode = alphaCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDefaultCurrency(boolean defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Display form "alphaCode - name", e.g. "USD - US Dollar".
        return alphaCode + " - " + name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(alphaCode);
        dest.writeByte((byte) (defaultCurrency ? 1 : 0));
    }

    public static final Creator<CurrencyModel> CREATOR = new Creator<CurrencyModel>() {
        @Override
        public CurrencyModel createFromParcel(Parcel in) {
            return new CurrencyModel(in);
        }

        @Override
        public CurrencyModel[] newArray(int size) {
            return new CurrencyModel[size];
        }
    };


    //    Comparator to sort the currencyModels by currency name
    public static final Comparator<CurrencyModel> ALPHABETICAL_ORDER = new Comparator<CurrencyModel>() {
        @Override
        public int compare(CurrencyModel lhs, CurrencyModel rhs) {
            // Case-insensitive order comes first, and only names that are equal ignoring case fall
            // to the case-sensitive compareTo. For example, "euro" and "Euro" tie at first, then
            // "Euro" sorts first because 'E' (69) is below 'e' (101).
            int res = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
            if (res == 0) {
                res = lhs.getName().compareTo(rhs.getName());
            }
            return res;
        }
    };

}
