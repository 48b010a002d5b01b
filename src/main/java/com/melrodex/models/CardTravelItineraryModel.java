/*
 * Turns a JSON array of travel itinerary entries into models, each tagged PAST or ONGOING from its
 * is_expired value, and splits a list into expired and ongoing sublists. getCardTravelConfig
 * parses text or an array and calls getTravelItineraryModel for each element. That method builds
 * the nested country and date-range models only when their keys are present. Models move between
 * components as Parcelables, written and read in the same field order.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import app.model.types.ItemType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardTravelItineraryModel implements Parcelable {

    private String id;
    private CountryCodeModel countryCodeModel;
    private DateRange dateRange;
    private boolean expired;
    private String numericCode;
    /**
     * Set once from expired during parsing. setExpired does not update it, and it is not parceled,
     * so a copy from the Parcel constructor has it null.
     */
    public ItemType cardTravelConfigType;

    public static final Creator<CardTravelItineraryModel> CREATOR = new Creator<CardTravelItineraryModel>() {
        @Override
        public CardTravelItineraryModel createFromParcel(Parcel in) {
            return new CardTravelItineraryModel(in);
        }

        @Override
        public CardTravelItineraryModel[] newArray(int size) {
            return new CardTravelItineraryModel[size];
        }
    };

    public CardTravelItineraryModel() {

    }


    /**
     * Reads id, country, date range, the expired byte and numeric code in the order writeToParcel
     * writes them.
     */
    protected CardTravelItineraryModel(Parcel in) {
        this.id = in.readString();
        this.countryCodeModel = in.readParcelable(CountryCodeModel.class.getClassLoader());
        this.dateRange = in.readParcelable(DateRange.class.getClassLoader());
        this.expired = in.readByte() != 0;
        this.numericCode = in.readString();
    }

    /**
     * Returns null for null text or text that is not a JSON array, while "[]" gives an empty list,
     * so callers must tell null from empty.
     */
    public static ArrayList<CardTravelItineraryModel> getCardTravelConfig(String travelItineraries) {
        if (travelItineraries != null) {
            try {
                return getCardTravelConfig(new JSONArray(travelItineraries));
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Elements that are not JSON objects are skipped, and the rest keep their order; the null
     * check on model guards against getTravelItineraryModel returning null.
     */
    public static ArrayList<CardTravelItineraryModel> getCardTravelConfig(JSONArray jsonArray) {
        if (jsonArray != null) {
            ArrayList<CardTravelItineraryModel> cardTravelItineraryModelList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    CardTravelItineraryModel model = getTravelItineraryModel(jsonArray.getJSONObject(i));
                    if (model != null)
                        cardTravelItineraryModelList.add(model);
                } catch (JSONException e) {
                }
            }

            return cardTravelItineraryModelList;
        }
        return null;
    }

    /**
     * Returns only expired entries, in input order, or null for a null list. Together with
     * getOnGoingTravelItineraryModelList it splits a list into two parts that hold every entry
     * exactly once.
     */
    public static ArrayList<CardTravelItineraryModel> getExpiredTravelItineraryModelList(ArrayList<CardTravelItineraryModel> modelList){
        if(modelList == null)
            return null;

        ArrayList<CardTravelItineraryModel> travelConfigList = new ArrayList<>();
        for(CardTravelItineraryModel model : modelList ){
            if(model.isExpired())
                travelConfigList.add(model);
        }

        return travelConfigList;
    }

    public static ArrayList<CardTravelItineraryModel> getOnGoingTravelItineraryModelList (ArrayList<CardTravelItineraryModel> modelList){
        if(modelList == null)
            return null;

        ArrayList<CardTravelItineraryModel> travelConfigList = new ArrayList<>();
        for(CardTravelItineraryModel model : modelList ){
            if(!model.isExpired())
                travelConfigList.add(model);
        }

        return travelConfigList;
    }

    /**
     * Returns null only for a null object; otherwise it returns a model, with any missing keys
     * left null.
     */
    public static CardTravelItineraryModel getTravelItineraryModel(final JSONObject jsonObject) {
        if (jsonObject != null) {
            CardTravelItineraryModel cardTravelItineraryModel = new CardTravelItineraryModel();
            cardTravelItineraryModel.setId(MelrodexUtils.jsonStringOrNull(jsonObject, "id"));
            // Read through jsonBooleanOrTrue and copied into cardTravelConfigType on the next
            // line, so the type matches expired only as of parsing.
            cardTravelItineraryModel.setExpired(MelrodexUtils.jsonBooleanOrTrue(jsonObject, "is_expired"));
            cardTravelItineraryModel.cardTravelConfigType = cardTravelItineraryModel.isExpired() ? ItemType.PAST : ItemType.ONGOING;

            String countryCode = MelrodexUtils.jsonStringOrNull(jsonObject, "country_id");
            // The country model is built only when country_id is present; the country name is
            // added alongside it and may be null.
            if (countryCode != null) {
                CountryCodeModel codeModel = new CountryCodeModel();
                codeModel.setCountryCode(countryCode);
                codeModel.setCountry(MelrodexUtils.jsonStringOrNull(jsonObject, "country"));
                cardTravelItineraryModel.setCountryCodeModel(codeModel);
            }
            String strFromDate = MelrodexUtils.jsonStringOrNull(jsonObject, "from_date");
            // A date range exists only when from_date is present, and its to_date may still be
            // null. The first pattern is stored as the format and the second as the visible
            // format.
            if ( strFromDate != null) {
                DateRange dateRange = new DateRange();
                dateRange.setFromDate(strFromDate);
                dateRange.setToDate(MelrodexUtils.jsonStringOrNull(jsonObject, "to_date"));
                dateRange.setFormat("yyyy-MM-dd");
                dateRange.setVisibleFormat("dd MMMM yyyy");
                cardTravelItineraryModel.setDateRange(dateRange);
            }
            cardTravelItineraryModel.setNumericCode(MelrodexUtils.jsonStringOrNull(jsonObject, "numeric_code"));

            return cardTravelItineraryModel;
        }
        return null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public CountryCodeModel getCountryCodeModel() {
        return countryCodeModel;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public String getId() {
        return id;
    }

    public String getNumericCode() {
        return numericCode;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setCountryCodeModel(CountryCodeModel countryCodeModel) {
        this.countryCodeModel = countryCodeModel;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumericCode(String numericCode) {
        this.numericCode = numericCode;
    }

    /**
     * Writes the five values the Parcel constructor reads back, with expired sent as one byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(countryCodeModel, flags);
        dest.writeParcelable(dateRange, flags);
        dest.writeByte((byte) (expired ? 1 : 0));
        dest.writeString(numericCode);
    }
}
