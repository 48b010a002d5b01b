package com.melrodex.android.v2;

import com.melrodex.android.v2.activity.ATMFinderActivity;

import app.constants.SmsConstants;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StandInServer;

/** Starts the stand-in backend (stubs/server) and points the app's requests at it. */
public final class Backend {

    private Backend() {
    }

    /**
     * Starts the server once and points the app's server addresses at it: SmsConstants.apiBaseUrl,
     * the help and comments pages (SmsConstants.freshbotUrl, adminWebviewUrl) and the ATM finder's
     * search (ATMFinderActivity.nearbySearchUrl); gives the server.
     */
    public static StandInServer start() {
        StandInServer server = StandInServer.start();
        SmsConstants.apiBaseUrl = server.baseUrl();
        SmsConstants.freshbotUrl = server.baseUrl() + "freshbot.html";
        SmsConstants.adminWebviewUrl = server.baseUrl() + "mobilewebview";
        ATMFinderActivity.nearbySearchUrl = server.baseUrl() + "maps/api/place/nearbysearch/json";
        return server;
    }

    /** The page at the URL as the stand-in server serves it (200), as a web view or the browser gets it; headers as name, value pairs. */
    public static String served(String url, String... headers) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        for (int i = 0; i + 1 < headers.length; i += 2) page.setRequestProperty(headers[i], headers[i + 1]);
        if (page.getResponseCode() != 200) throw new AssertionError(url + " answered " + page.getResponseCode());
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
