/*
 * Delivers a loaded list of event models together with a success flag.
 */
package app.callbacks;

import com.melrodex.models.EventsModels;

import java.util.ArrayList;

public interface EventsListener {
    void onEventsLoaded(ArrayList<EventsModels> events, boolean success);
}
