/*
 * Writes HTTP requests and responses to the debug log under the http_log tag, each prefixed with a
 * request id so that a request and its response can be paired. Every message passes through
 * logChunked, which splits it into 3000-character pieces.
 */
package com.melrodex.utils;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpLogger {

    public static void logMapRequest(
            final String requestUrl, final Map<String, String> params, final String requestId) {
        try {
            // A null params map logs only the header line, followed by an empty body.
            String message = String.format("ID - %s REQ: %s\n%s", requestId, requestUrl, params != null ? new JSONObject(params).toString() : "");
            logChunked(message);
        } catch (Exception ignored) {
        }
    }

    public static void logResponseJson(
            final String json, final String url, final String requestId) {
        try {
            // Parsing and re-serializing compacts the body; a body that is not a JSON object logs
            // the parse error message instead of the raw text.
            JSONObject resJson = new JSONObject(json);
            String message = String.format("ID - %s RES: %s\n%s", requestId, url, resJson.toString());
            logChunked(message);
        } catch (JSONException e) {
            String message = String.format("ID - %s RES: %s\nJson Parsing Error: %s", requestId, url, e.getMessage());
            logChunked(message);
        }
    }

    public static void logJsonRequest(
            final String requestUrl, final JSONObject json, final String requestId) {
        try {
            String message = String.format("ID - %s REQ: %s\n%s", requestId, requestUrl, json.toString());
            logChunked(message);
        } catch (Exception ignored) {
        }
    }

    public static void logResponse(
            final String json, final String url, final String requestId) {
        String message = String.format("ID - %s RES: %s\n%s", requestId, url, json);
        logChunked(message);
    }

    // Logcat truncates long lines, so the message is written in fixed-size pieces
    private static void logChunked(final String message) {
        try {
            final int chunkSize = 3000;
            // The loop runs length/3000 + 1 times: 7000 characters give the slices 0-3000,
            // 3000-6000 and 6000-7000, while exactly 6000 ends with an empty third slice.
            for (int i = 0; i <= message.length() / chunkSize; i++) {
                int stop = (i + 1) * chunkSize;
                stop = stop > message.length() ? message.length() : stop;
                Log.d("http_log", message.substring(i * chunkSize, stop));
            }
        } catch (Exception ignored) {
        }
    }

}
