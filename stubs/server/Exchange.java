package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request to the stand-in server, as a route reads it (see StandInServer). */
public final class Exchange {

    /** A file part of a multipart body. */
    public static final class FilePart {
        public final String fileName;
        public final byte[] bytes;

        FilePart(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    final Map<String, String> pathParams = new HashMap<>();
    private final HttpExchange http;
    private final Store store;
    private byte[] body;
    private Map<String, String> query;
    private Map<String, String> form;
    private Map<String, java.util.List<FilePart>> files;

    Exchange(HttpExchange http, Store store) {
        this.http = http;
        this.store = store;
    }

    public String method() {
        return http.getRequestMethod();
    }

    /** The segment that a "{name}" of the route's path matched. */
    public String path(String name) {
        return pathParams.get(name);
    }

    public String query(String name) {
        if (query == null) query = decode(http.getRequestURI().getRawQuery());
        return query.get(name);
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** The body as text (UTF-8). */
    public String body() {
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    /** The body as a JSON object, or null when it is none. */
    public JSONObject json() {
        String text = body().trim();
        if (!text.startsWith("{")) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A field of a form body (x-www-form-urlencoded or multipart). */
    public String form(String name) {
        return form().get(name);
    }

    /** All fields of a form body. */
    public Map<String, String> form() {
        if (form == null) {
            String type = header("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                readMultipart(type);
            } else if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                form = decode(body());
            } else {
                form = new LinkedHashMap<>();
            }
        }
        return form;
    }

    /** A file part of a multipart body (the first of that name), or null. */
    public FilePart file(String name) {
        java.util.List<FilePart> all = files(name);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every file part of that name of a multipart body, in the order sent (a form may send several bills as "files"). */
    public java.util.List<FilePart> files(String name) {
        form();
        return files == null || !files.containsKey(name) ? java.util.Collections.emptyList() : files.get(name);
    }

    /** A form field, else a key of the JSON body, else a query value; null when none has it. */
    public String param(String name) {
        String value = form(name);
        if (value != null) return value;
        JSONObject json = json();
        if (json != null && json.has(name) && !json.isNull(name)) return json.optString(name);
        return query(name);
    }

    /**
     * The seed user whose session the MELRODEX-CID and MELRODEX-TOKEN headers name, or null; with a
     * MELRODEX-DELEGATOR header, that user instead while a delegation from them to the signed-in
     * user is active (its "from".."to" holds today).
     */
    public JSONObject user() {
        JSONObject user = store.user(header("MELRODEX-CID"), header("MELRODEX-TOKEN"));
        String delegator = header("MELRODEX-DELEGATOR"), today = java.time.LocalDate.now().toString();
        JSONArray delegations = store.list("delegations");
        for (int i = 0; user != null && delegator != null && i < delegations.length(); i++) {
            JSONObject delegation = delegations.optJSONObject(i);
            if (delegator.equals(delegation.optString("delegator")) && user.optString("user_id").equals(delegation.optString("delegated"))
                    && delegation.optString("from").compareTo(today) <= 0 && delegation.optString("to").compareTo(today) >= 0)
                return store.find("users", "user_id", delegator);
        }
        return user;
    }

    public Store store() {
        return store;
    }

    private byte[] bytes() {
        if (body == null) {
            try (InputStream in = http.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                body = out.toByteArray();
            } catch (IOException e) {
                body = new byte[0];
            }
        }
        return body;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty() || encoded.trim().startsWith("{")) return values;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                values.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // not a form body
            }
        }
        return values;
    }

    /** Splits a multipart body at its boundary into fields and file parts. */
    private void readMultipart(String type) {
        form = new LinkedHashMap<>();
        files = new LinkedHashMap<>();
        int at = type.indexOf("boundary=");
        if (at < 0) return;
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = bytes();
        int start = indexOf(data, boundary, 0);
        while (start >= 0) {
            int partStart = start + boundary.length + 2; // after the boundary's CRLF
            int next = indexOf(data, boundary, partStart);
            if (next < 0) break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                if (fileName != null) files.computeIfAbsent(name, key -> new java.util.ArrayList<>()).add(new FilePart(fileName, content));
                else form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int from = at + name.length() + 3;
        int to = headers.indexOf('"', from);
        return to < 0 ? null : headers.substring(from, to);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
