/*
 * Holds one flight city or airport entry (city, IATA code, airport name, country and id) and
 * passes it between Android components as a Parcelable. The Parcel constructor reads fields in the
 * order writeToParcel writes them: city, iata, airportName, country, cityId. listText and the
 * Context from the second constructor are not parcelled, so both are null after unparcelling.
 */
package com.melrodex.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CityModelFlight implements Parcelable{

    String cityId;
    String city;
    String iata;
    String airportName;
    String country;
    String listText;
	/**
	 * Set only by the Context constructor, and it holds that Context for as long as the object
	 * lives.
	 */
	Context mContext;

    public CityModelFlight()
    {

    }

	public CityModelFlight(Context context){
		this.mContext = context;
	}

    protected CityModelFlight(Parcel in) {
        city = in.readString();
        iata = in.readString();
        airportName = in.readString();
        country = in.readString();
        cityId = in.readString();
    }

    public static final Creator<CityModelFlight> CREATOR = new Creator<CityModelFlight>() {
        @Override
        public CityModelFlight createFromParcel(Parcel in) {
            return new CityModelFlight(in);
        }

        @Override
        public CityModelFlight[] newArray(int size) {
            return new CityModelFlight[size];
        }
    };


    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getIata() {
        return iata;
    }

    public void setIata(String iata) {
        this.iata = iata;
    }

    public String getAirportName() {
        return airportName;
    }

    public void setAirportName(String airportName) {
        this.airportName = airportName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * listText is not in the parcel, so it must be set again after the object crosses components.
     */
    public String getListText() {
        return listText;
    }

    public void setListText(String listText) {
        this.listText = listText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(iata);
        dest.writeString(airportName);
        dest.writeString(country);
        dest.writeString(cityId);
    }


}
