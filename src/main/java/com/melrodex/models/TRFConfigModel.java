/*
 * Groups a named configuration's field models with its numeric id and a status string. getStatus
 * treats an unset status as "0" and stores that default, the same way TRFConfigFieldModel does.
 */
package com.melrodex.models;

import java.util.ArrayList;

public class TRFConfigModel {
    ArrayList<TRFConfigFieldModel> configs;
    /**
     * A boxed Double, so it is null until set rather than zero.
     */
    Double id;
    String status, configName;

    public String getConfigName() {
        return configName;
    }

    public ArrayList<TRFConfigFieldModel> getConfigs() {
        return configs;
    }

    public Double getId() {
        return id;
    }

    public String getStatus() {
        if (status == null) {
            status = "0";
        }
        return status;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setConfigs(ArrayList<TRFConfigFieldModel> configs) {
        this.configs = configs;
    }

    public void setId(Double id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
