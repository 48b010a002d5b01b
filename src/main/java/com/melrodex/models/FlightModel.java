/*
 * Represents one flight leg built from a JSON object, with airport and airline details filled in
 * from separate lookup objects. parseFlights reads the leg, resolves its airport codes against the
 * airports object and its airline code against the airline object, and keeps the raw JSON. Each
 * parsing step sits inside catch blocks, so a partly parsed model is returned instead of an
 * exception. The model also crosses Android component boundaries as a Parcelable, with
 * writeToParcel and the Parcel constructor kept in the same field order.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import org.json.JSONObject;

public class FlightModel implements Parcelable{
    /**
     * flightNumber is filled by parseFlights from flight_no; flightNo is a separate field set only
     * through its setter.
     */
    String flightNumber;
    String departure_date;
    String arrival_date;
    String airlineKey;
    AirLineModel airLine;
    CityModelFlight departure_airport;
    CityModelFlight arrival_airport;
    String arrival_time;
    String departure_time;
    String duration;
    /**
     * The raw leg JSON as passed to parseFlights.
     */
    JSONObject flightObject;
    /**
     * Set only by setOnWard; parseFlights leaves it false.
     */
    boolean onWard;
    String flightNo;
    String pnr;
    String si;
    String baggage;

    public FlightModel(){

    }

    protected FlightModel(Parcel in) {
        flightNumber = in.readString();
        departure_date = in.readString();
        arrival_date = in.readString();
        airlineKey = in.readString();
        airLine = in.readParcelable(AirLineModel.class.getClassLoader());
        departure_airport = in.readParcelable(CityModel.class.getClassLoader());
        arrival_airport = in.readParcelable(CityModel.class.getClassLoader());
        arrival_time = in.readString();
        departure_time = in.readString();
        duration = in.readString();
        // An empty string, written when flightObject was null, fails to parse, so the field comes
        // back null.
        try {
            flightObject = new JSONObject(in.readString());
        }catch (Exception ignore){

        }
        // Only these members are read back; onWard, si and baggage are not in the parcel and keep
        // their defaults.
        flightNo = in.readString();
        pnr = in.readString();
    }

    public static final Creator<FlightModel> CREATOR = new Creator<FlightModel>() {
        @Override
        public FlightModel createFromParcel(Parcel in) {
            return new FlightModel(in);
        }

        @Override
        public FlightModel[] newArray(int size) {
            return new FlightModel[size];
        }
    };


    /**
     * jsonObject is one leg; airports maps airport codes to objects with city_name and name, and
     * airLineObject maps airline codes to objects with a name.
     */
    public static FlightModel parseFlights(JSONObject jsonObject, JSONObject airports, JSONObject airLineObject) {
        FlightModel flightModel = new FlightModel();
        // Stored before any parsing, so the raw object is kept even when every later step fails.
        flightModel.setFlightObject(jsonObject);
        try {
            // Only flightNumber, the two dates, the airports and the airline are set here;
            // flightNo, departure_time and arrival_time are left to callers.
            flightModel.setAirlineKey(MelrodexUtils.jsonStringOrNull(jsonObject,"airline_key"));
            flightModel.setFlightNumber(MelrodexUtils.jsonStringOrNull(jsonObject,"flight_no"));
            // Every T becomes a space, turning a value like YYYY-MM-DDThh:mm into YYYY-MM-DD
            // hh:mm. If the helper returns null, replace throws and the outer catch skips the
            // airport and airline steps.
            flightModel.setDeparture_date(MelrodexUtils.jsonStringOrNull(jsonObject, "departure_time").replace("T", " "));

            flightModel.setArrival_date(MelrodexUtils.jsonStringOrNull(jsonObject, "arrival_time").replace("T", " "));

            try {


                CityModelFlight departure_airport = new CityModelFlight();
                departure_airport.setIata(MelrodexUtils.jsonStringOrNull(jsonObject,"from"));

                // The code taken from the "from" key is the lookup key; with no matching entry,
                // the airport keeps only its code.
                JSONObject airportObjectTemp = MelrodexUtils.jsonObjectOrNull(airports, departure_airport.getIata());
                if (airportObjectTemp != null) {
                    departure_airport.setCity(MelrodexUtils.jsonStringOrNull(airportObjectTemp,"city_name"));
                    departure_airport.setAirportName(MelrodexUtils.jsonStringOrNull(airportObjectTemp,"name"));
                }

                CityModelFlight arrivalAirport = new CityModelFlight();
                arrivalAirport.setIata(MelrodexUtils.jsonStringOrNull(jsonObject,"to"));
                airportObjectTemp = MelrodexUtils.jsonObjectOrNull(airports, arrivalAirport.getIata());
                if (airportObjectTemp != null) {
                    arrivalAirport.setCity(MelrodexUtils.jsonStringOrNull(airportObjectTemp,"city_name"));
                    arrivalAirport.setAirportName(MelrodexUtils.jsonStringOrNull(airportObjectTemp,"name"));
                }

                // Both airports are attached only after both are built, so a failure while
                // building either leaves both unset.
                flightModel.setDeparture_airport(departure_airport);
                flightModel.setArrival_airport(arrivalAirport);


            } catch (Exception ignored) {
            }


            // Runs in its own try, so a failure in the airport step does not stop the airline from
            // being set.
            try {
                String airLineCode = MelrodexUtils.jsonStringOrNull(jsonObject,"airline");
                JSONObject airLineTemp = MelrodexUtils.jsonObjectOrNull(airLineObject,airLineCode);

                AirLineModel airLine = new AirLineModel();
                airLine.setCode(airLineCode);
                // The logo URL is built from the code alone, so it is set even when the airline
                // has no entry in airLineObject.
                airLine.setLogo("https://s3-ap-southeast-1.amazonaws.com/cavacserv9prod-s3/airline_logos/30/" + airLineCode + ".png");
                airLine.setName(MelrodexUtils.jsonStringOrNull(airLineTemp,"name"));

                flightModel.setAirLine(airLine);
            } catch (Exception ignored) {

            }

        } catch (Exception ignored) {
        }

        return flightModel;
    }



    public AirLineModel getAirLine() {
        return airLine;
    }

    public String getAirlineKey() {
        return airlineKey;
    }

    public CityModelFlight getArrival_airport() {
        return arrival_airport;
    }

    public String getArrival_date() {
        return arrival_date;
    }

    public String getArrival_time() {
        return arrival_time;
    }

    public String getBaggage() {
        return baggage;
    }

    public CityModelFlight getDeparture_airport() {
        return departure_airport;
    }

    public String getDeparture_date() {
        return departure_date;
    }

    public String getDeparture_time() {
        return departure_time;
    }

    public String getDuration() {
        return duration;
    }

    public String getFlightNo() {
        return flightNo;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public JSONObject getFlightObject() {
        return flightObject;
    }

    public String getPnr() {
        return pnr;
    }

    public String getSi() {
        return si;
    }

    public boolean isOnWard() {
        return onWard;
    }

    public void setAirLine(AirLineModel airLine) {
        this.airLine = airLine;
    }

    public void setAirlineKey(String airlineKey) {
        this.airlineKey = airlineKey;
    }

    public void setArrival_airport(CityModelFlight arrival_airport) {
        this.arrival_airport = arrival_airport;
    }

    public void setArrival_date(String arrival_date) {
        this.arrival_date = arrival_date;
    }

    public void setArrival_time(String arrival_time) {
        this.arrival_time = arrival_time;
    }

    public void setBaggage(String baggage) {
        this.baggage = baggage;
    }

    public void setDeparture_airport(CityModelFlight departure_airport) {
        this.departure_airport = departure_airport;
    }

    public void setDeparture_date(String departure_date) {
        this.departure_date = departure_date;
    }

    public void setDeparture_time(String departure_time) {
        this.departure_time = departure_time;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setFlightObject(JSONObject flightObject) {
        this.flightObject = flightObject;
    }

    public void setOnWard(boolean onWard) {
        this.onWard = onWard;
    }

    public void setPnr(String pnr) {
        this.pnr = pnr;
    }

    public void setSi(String si) {
        this.si = si;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(flightNumber);
        dest.writeString(departure_date);
        dest.writeString(arrival_date);
        dest.writeString(airlineKey);
        dest.writeParcelable(airLine,flags);
        dest.writeParcelable(departure_airport,flags);
        dest.writeParcelable(arrival_airport,flags);
        dest.writeString(arrival_time);
        dest.writeString(departure_time);
        dest.writeString(duration);
        dest.writeString(flightObject != null ? flightObject.toString() : "");
        dest.writeString(flightNo);
        dest.writeString(pnr);
    }
}
