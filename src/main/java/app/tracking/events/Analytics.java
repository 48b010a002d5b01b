package app.tracking.events;

import android.content.Context;

import java.util.Map;
import java.util.UUID;

import app.core.common.logging.AppLogger;

/**
 * Usage events of the app, grouped in sessions. The app sets it up once at start (Builder); a
 * session ends after the set time without events. Each event is written to the app's log
 * (AppLogger) with its session; events before the set-up are dropped.
 */
public class Analytics {

    private static Context context;
    private static long sessionTimeout;
    private static String sessionId;
    private static long lastEventMillis;

    public static class Builder {
        private long sessionTimeout = 30 * 60 * 1000L;

        public Builder withSessionTimeout(long millis) {
            this.sessionTimeout = millis;
            return this;
        }

        /** apiKey names the account of the analytics service; events stay on the device. */
        public void build(Context context, String apiKey) {
            Analytics.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            Analytics.sessionTimeout = sessionTimeout;
            Analytics.sessionId = null;
        }
    }

    public static void logEvent(String event, Map<String, ?> properties) {
        track(event, properties);
    }

    public static synchronized void track(String event, Map<String, ?> properties) {
        if (context == null) return;
        long now = System.currentTimeMillis();
        if (sessionId == null || now - lastEventMillis > sessionTimeout) {
            sessionId = UUID.randomUUID().toString();
        }
        lastEventMillis = now;
        AppLogger.getInstance(context).log("event " + event + " " + properties + " session " + sessionId,
                AppLogger.LogLevel.INFO, "Analytics");
    }
}
