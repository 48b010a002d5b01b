package com.melrodex.android.v2;

import app.constants.SmsConstants;
import server.StandInServer;

/** Starts the stand-in backend (stubs/server) and points the app's requests at it. */
public final class Backend {

    private Backend() {
    }

    /** Starts the server once and sets SmsConstants.apiBaseUrl to its address; gives the server. */
    public static StandInServer start() {
        StandInServer server = StandInServer.start();
        SmsConstants.apiBaseUrl = server.baseUrl();
        return server;
    }
}
