/*
 * Checks how NetworkUtil.buildErrorResult turns a Volley error into an ApiResponse with status,
 * message, body and error code. A helper wraps a status and a body into a ServerError; the tests
 * cover a JSON rejection, a plain-text one, a 500, a lost connection and an auth failure. Each
 * call gets the application so that the app's own string resources can be read.
 */
package com.melrodex.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.melrodex.android.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import app.category.ApiResponse;

/** How a failed request reaches its screen: the status and message every request class hands on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkUtilTest {

    private static ServerError serverError(int status, String body) {
        // The body is stored as UTF-8 bytes; the last three arguments are notModified false, a
        // network time of 0 and no headers.
        return new ServerError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, null));
    }

    @Test
    public void serverRejectionsCarryTheServersMessageDataAndCode() {
        // res_str becomes the message, res_data the response body as its text and res_code the
        // error code, while the status stays the server's 400.
        ApiResponse result = NetworkUtil.buildErrorResult(serverError(400,
                "{\"res_str\":\"Amount is required\",\"res_data\":\"{\\\"field\\\":\\\"amount\\\"}\",\"res_code\":7}"),
                RuntimeEnvironment.getApplication());
        assertEquals(400, result.getStatusCode());
        assertEquals("Amount is required", result.getMessage());
        assertEquals("{\"field\":\"amount\"}", result.getResponseBody());
        assertEquals(7, result.getErrorCode());

        // A 401 with a plain-text body hands that text on as the message.
        result = NetworkUtil.buildErrorResult(serverError(401, "Session expired"), RuntimeEnvironment.getApplication());
        assertEquals("a body that is not JSON is shown as it is", "Session expired", result.getMessage());
    }

    @Test
    public void otherFailuresBecomeTheAppsOwnMessages() {
        Application app = RuntimeEnvironment.getApplication();

        ApiResponse crash = NetworkUtil.buildErrorResult(serverError(500, "<html>"), app);
        // A 500 is reported as 400 with the app's could-not-process text instead of the server's
        // HTML body.
        assertEquals(400, crash.getStatusCode());
        assertEquals(app.getString(R.string.error_could_not_process), crash.getMessage());

        ApiResponse offline = NetworkUtil.buildErrorResult(new NoConnectionError(), app);
        // A lost connection gives 408 and a fixed text.
        assertEquals(408, offline.getStatusCode());
        assertEquals("Internet connection issue.", offline.getMessage());

        ApiResponse auth = NetworkUtil.buildErrorResult(
                new AuthFailureError(new NetworkResponse(403, new byte[0], false, 0, null)), app);
        // An auth failure is reported as 400 with the unauthorized text, although its response
        // says 403.
        assertEquals(400, auth.getStatusCode());
        assertEquals(app.getString(R.string.error_unauthorized), auth.getMessage());
    }
}
