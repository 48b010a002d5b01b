package com.melrodex.utils;

import java.util.Collections;

import app.tracking.events.Analytics;

/** Screen views for the usage events (Analytics). */
public class AnalyticsUtils {

    public static void trackScreen(String screenName) {
        Analytics.track("screen_view", Collections.singletonMap("screen", screenName));
    }
}
