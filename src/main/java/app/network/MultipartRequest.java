package app.network;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.HttpLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Sends a multipart/form-data POST: the params as text parts, each local file as a file part, and
 * hands the response body to the listener as a String. The one listener object is cast to
 * Response.ErrorListener as well, so it must implement both interfaces.
 * Files given to the constructor go under its file key. Files added from an extra-field array go
 * under their own path, with the prefix given to addFileParams, so the server can match them to
 * the paths listed in extra_information_dict.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    private static final String LINE_END = "\r\n";

    private final Response.Listener<Object> listener;
    private final MelrodexApplication app;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String[]> files = new ArrayList<>();
    private final String boundary = "melrodex-" + UUID.randomUUID();
    private final String requestId = UUID.randomUUID().toString();

    public MultipartRequest(Response.Listener listener, String url, HashMap<String, String> params,
                            ArrayList<String> filePaths, String fileKey, Activity activity) {
        this(listener, url, params, filePaths, fileKey, activity.getApplication());
    }

    public MultipartRequest(Response.Listener listener, String url, HashMap<String, String> params,
                            ArrayList<String> filePaths, String fileKey, Application application) {
        super(Method.POST, url, (Response.ErrorListener) listener);
        this.listener = listener;
        this.app = (MelrodexApplication) application;
        if (params != null)
            this.params.putAll(params);
        if (filePaths != null) {
            for (String path : filePaths)
                files.add(new String[]{fileKey, path});
        }
        // Uploads may be slow: five minutes, and never resent automatically.
        setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        HttpLogger.logMapRequest(url, params, requestId);
    }

    /**
     * One file under the part name fileKey.
     */
    public MultipartRequest(Response.Listener listener, String url, HashMap<String, String> params,
                            String fileKey, String filePath, Activity activity) {
        this(listener, url, params, (ArrayList<String>) null, fileKey, activity.getApplication());
        files.add(new String[]{fileKey, filePath});
    }

    /**
     * Adds each path in the array as a file part named by the path itself.
     */
    public void addFiles(JSONArray paths) {
        addFileParams("", paths);
    }

    /**
     * Adds each path in the array as a file part named prefix + path.
     */
    public void addFileParams(String prefix, JSONArray paths) {
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.optString(i, null);
            if (path != null)
                files.add(new String[]{prefix + path, path});
        }
    }

    public void addStringParam(String key, String value) {
        params.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return app.getRequestHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null)
                    continue;
                write(out, "--" + boundary + LINE_END);
                write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                write(out, entry.getValue() + LINE_END);
            }
            for (String[] file : files) {
                File f = new File(file[1]);
                // A path that names no readable file is left out rather than failing the upload.
                if (!f.isFile()) {
                    Log.e("MultipartRequest", "no file at " + file[1]);
                    continue;
                }
                String type = URLConnection.guessContentTypeFromName(f.getName());
                write(out, "--" + boundary + LINE_END);
                write(out, "Content-Disposition: form-data; name=\"" + file[0] + "\"; filename=\""
                        + f.getName() + "\"" + LINE_END);
                write(out, "Content-Type: " + (type != null ? type : "application/octet-stream")
                        + LINE_END + LINE_END);
                FileInputStream in = new FileInputStream(f);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                in.close();
                write(out, LINE_END);
            }
            write(out, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            Log.e("MultipartRequest", Log.getStackTraceString(e));
            // Not AuthFailureError: listeners read that as a refused session. Volley hands an
            // unchecked exception to the error listener as a plain VolleyError.
            throw new IllegalStateException("could not build multipart body", e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        String body = new String(response.data);
        HttpLogger.logResponseJson(body, getUrl(), requestId);
        listener.onResponse(body);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
