/*
 * Response envelope for the extra-field request: a result code, a message string, the data payload
 * and a soft-block flag. All are plain fields with getters and setters, and nothing is checked.
 */
package com.melrodex.network.retrofit.extrafieldmodel;

public class ExtraFieldRetrofitResponse {

    public String res_code;
    public ExtraFieldResDataModel res_data;
    public String res_str;
    /**
     * Starts null, so callers get null when the response carried no soft-block value.
     */
    private String is_soft_block = null;

    public String getIs_soft_block() {
        return is_soft_block;
    }

    public String getRes_code() {
        return res_code;
    }

    public ExtraFieldResDataModel getRes_data() {
        return res_data;
    }

    public String getRes_str() {
        return res_str;
    }

    public void setIs_soft_block(String is_soft_block) {
        this.is_soft_block = is_soft_block;
    }

    public void setRes_code(String res_code) {
        this.res_code = res_code;
    }

    public void setRes_data(ExtraFieldResDataModel res_data) {
        this.res_data = res_data;
    }

    public void setRes_str(String res_str) {
        this.res_str = res_str;
    }
}
