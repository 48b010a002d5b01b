/*
 * Holds a city chosen from a search and passes it between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel share one field order: cityId, cityName, name, value,
 * country, iata. searchType is not parcelled, so it is null afterwards. The static getCityName
 * builds a display label from a raw JSON object, and toString returns the stored cityName, so the
 * object shows that label wherever its string form is used.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import org.json.JSONObject;

public class CityModel implements Parcelable{

    String name;
    String value;
    String cityId;
    String country;
    String iata;
    String cityName;
    String searchType;

    public CityModel()
    {

    }

    protected CityModel(Parcel in) {
        cityId = in.readString();
        cityName = in.readString();
        name = in.readString();
        value = in.readString();
        country = in.readString();
        iata = in.readString();
    }

    public static final Creator<CityModel> CREATOR = new Creator<CityModel>() {
        @Override
        public CityModel createFromParcel(Parcel in) {
            return new CityModel(in);
        }

        @Override
        public CityModel[] newArray(int size) {
            return new CityModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Replaces a null id with "" and stores it, so callers never get null and later reads return
     * the same empty string.
     */
    public String getCityId() {
        if(cityId==null)
            cityId="";
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIata() {
        return iata;
    }

    public void setIata(String iata) {
        this.iata = iata;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    @Override
    public String toString() {
        return getCityName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cityId);
        dest.writeString(cityName);
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(country);
        dest.writeString(iata);
    }

    /**
     * Static helper, separate from the instance getter of the same name. display_name wins when
     * present. Otherwise the label is city_name with the country in brackets, so city_name "Pune"
     * and city_country "India" give "Pune (India)". Without a country the label is just city_name.
     */
    public static String getCityName(JSONObject jsonObject)
    {
        String cityNameToShow =MelrodexUtils.jsonStringOrNull(jsonObject,"display_name");
        if(cityNameToShow==null)
        {
            cityNameToShow =MelrodexUtils.jsonStringOrNull(jsonObject,"city_name");
            String country_name=MelrodexUtils.jsonStringOrNull(jsonObject,"city_country");
            if(country_name!=null)
                cityNameToShow=cityNameToShow + " (" + country_name + ")" ;
        }
        return cityNameToShow;
    }
}
