package com.melrodex.models;

/**
 * A city row of a TRF city list: the city as JSON text (its "name" is shown) and whether it is
 * checked.
 */
public class TrfCityAdminModel {

    String cityName;
    boolean selected;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
