package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in server's answer to one request: a status, a body and headers (see StandInServer). */
public final class Answer {

    final int status;
    final String body;
    final String contentType;
    final Map<String, String> headers = new LinkedHashMap<>();
    byte[] bytes;

    private Answer(int status, String body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    /** 200 with {"res_code": 0, "res_str": "", "res_data": data}. */
    public static Answer ok(Object data) {
        return ok("", data);
    }

    /** 200 with {"res_code": 0, "res_str": message, "res_data": data}. */
    public static Answer ok(String message, Object data) {
        try {
            JSONObject envelope = new JSONObject().put("res_code", 0).put("res_str", message);
            if (data != null) envelope.put("res_data", data);
            return new Answer(200, envelope.toString(), "application/json");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The status with {"res_str": message}, the server's message that the request classes show. */
    public static Answer error(int status, String message) {
        try {
            return new Answer(status, new JSONObject().put("res_str", message).toString(), "application/json");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The status with the body as it is (a page when it starts with "<"). */
    public static Answer raw(int status, String body) {
        return new Answer(status, body, body.startsWith("{") || body.startsWith("[") ? "application/json" : body.startsWith("<") ? "text/html" : "text/plain");
    }

    /** 200 with the bytes as they are (a stored file), of that content type. */
    public static Answer file(byte[] bytes, String contentType) {
        Answer answer = new Answer(200, "", contentType);
        answer.bytes = bytes;
        return answer;
    }

    public Answer header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
