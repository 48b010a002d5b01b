package app.sync.core.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrodex.services.KinesisSaveRecordIService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's usage events while it is in use and hands them to the event stream service
 * (KinesisSaveRecordIService, which stores and uploads them) when sync() runs, which the app does
 * when it goes to the background.
 */
public class BackgroundSyncManager {

    private final Context context;
    private final List<JSONObject> pending = new ArrayList<>();

    public BackgroundSyncManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void add(JSONObject event) {
        pending.add(event);
    }

    /** Hands every held event to the event stream service. */
    public void sync() {
        List<JSONObject> events;
        synchronized (this) {
            events = new ArrayList<>(pending);
            pending.clear();
        }
        for (JSONObject event : events) send(context, event);
    }

    /** Starts the event stream service with one event ("eventString"). */
    public static void send(Context context, JSONObject event) {
        try {
            context.startService(new Intent(context, KinesisSaveRecordIService.class).putExtra("eventString", event.toString()));
        } catch (RuntimeException e) {
            // The app may not start a service from the background; the event is dropped.
            Log.w("BackgroundSyncManager", "event not sent: " + e);
        }
    }
}
