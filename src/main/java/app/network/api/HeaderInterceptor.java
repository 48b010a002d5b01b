/*
 * Adds the session and client headers to every request that passes through an OkHttp client. The
 * values are read from a map once, when the interceptor is built, so a changed session needs a new
 * interceptor. header() replaces any header of the same name, and the delegator header is added
 * only when it is non-empty.
 */
package app.network.api;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;

public class HeaderInterceptor implements Interceptor {
    /**
     * These values are fixed at construction and are read on every request, for as long as this
     * interceptor is installed.
     */
    private String cid, token, role, appVersion, delegator;

    /**
     * The map keys read here differ from the header names sent; for example, has_role goes out as
     * MELRODEX-HASROLE.
     */
    HeaderInterceptor(HashMap<String, String> headers) {
        this.cid = headers.get("melrodex-cid");
        this.token = headers.get("melrodex-token");
        this.role = headers.get("has_role");
        this.appVersion = headers.get("APP-VERSION");
        this.delegator = headers.get("MELRODEX-DELEGATOR");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        // OkHttp rejects null header values, so the map must contain APP-VERSION, melrodex-cid,
        // has_role and melrodex-token, or every request fails here.
        requestBuilder.header("APP-VERSION", appVersion);
        requestBuilder.header("SINGLE-AUTH", "YES");
        requestBuilder.header("MELRODEX-CID", cid);
        requestBuilder.header("MELRODEX-HASROLE", role);
        requestBuilder.header("MELRODEX-TOKEN", token);
        requestBuilder.header("Content-Type", "application/json");
        requestBuilder.header("accept", "application/json");
        requestBuilder.header("MELRODEX-DEVICE", "native");
        // A null or empty delegator omits the header rather than sending an empty value.
        if (delegator != null && !delegator.isEmpty())
            requestBuilder.header("MELRODEX-DELEGATOR", delegator);
        request = requestBuilder.build();
        // The rewritten request, not the original, is passed down the chain.
        return chain.proceed(request);
    }
}
