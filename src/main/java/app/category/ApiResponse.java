/*
 * Mutable holder for the outcome of one API call: status and error codes, raw body and text,
 * parsed data, message, detail and extra fields. CategoryLoader fills it either from a parsed
 * success body or from a Volley error, then passes it to its listener.
 */
package app.category;

import com.melrodex.models.ExtraFieldModel;

import java.util.ArrayList;

public class ApiResponse {
    private int statusCode;
    private int errorCode;
    /**
     * Starts empty rather than null, so getResponseBody and toString return "" until a body is
     * set.
     */
    private String responseBody = "";
    private String responseText;
    private Object data;
    private String message,detail;

    /**
     * Package-private, and null until setExtraFields is called.
     */
    ArrayList<ExtraFieldModel> extraFields;

    public String getDetail() {
        return detail;
    }

    public Object getData () {
        return data;
    }

    public String getMessage(){ return  message; }

    public ArrayList<ExtraFieldModel> getExtraFields(){ return extraFields; }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setData (Object data) {this.data = data;}

    public void setMessage(String message){ this.message = message; }

    public void setExtraFields(ArrayList<ExtraFieldModel> extraFields){ this.extraFields = extraFields; }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    @Override
    public String toString() {
        // Returns only the raw body, so logging or concatenating the object shows the response
        // text.
        return responseBody;
    }
}
