/*
 * Tests that the app turns incoming data messages into notifications and records analytics events.
 * Each message is handed straight to a new messaging service instance, and the test reads what the
 * notification manager then holds. `pushed` returns the intents that the last notification would
 * start, and `runStartedServices` runs the queued record services on the test thread. The
 * analytics test depends on call order: one trip to the background saves the events and the next
 * one submits them.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ReportWorkFlowActivity;
import com.melrodex.services.KinesisSaveRecordIService;
import com.melrodex.services.KinesisSubmitAllRecordsIService;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.HashMap;

/** A push message becomes a notification that opens its screen; analytics events are recorded and sent. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {

    @Test
    public void anAnnouncementOpensTheAlertsOfTheHome() {
        // A signed-in user is needed here, because the home built from the notification's intent
        // at the end reads that user.
        SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        Bundle data = new Bundle();
        data.putString("type", "ANNOUNCEMENT");
        data.putString("message", "Office closed on Friday");
        // The message goes straight into the service, with no messaging transport in between.
        Robolectric.setupService(MelrodexFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Office closed on Friday", Shadows.shadowOf(notification).getContentText().toString());
        // The first intent the notification would start, which is the home.
        Intent opened = Shadows.shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(DashBoardActivity.class.getName(), opened.getComponent().getClassName());
        // The message's fields reach the home as a serializable map extra.
        HashMap<?, ?> pushData = (HashMap<?, ?>) opened.getSerializableExtra("push_notification_data");
        assertEquals("ANNOUNCEMENT", pushData.get("type"));
        DashBoardActivity home = Robolectric.buildActivity(DashBoardActivity.class, opened).setup().get();
        // The home opened by an announcement selects the Alerts drawer item.
        assertEquals("Alerts", home.navigationView.getCheckedItem().getTitle().toString());
    }

    /** Hands the service a data message as the messaging stand-in does; gives the intents its notification opens. */
    static Intent[] pushed(String... keysAndValues) {
        Bundle data = new Bundle();
        // Pairs are read two at a time, so ("type", "1") becomes type=1; an odd count throws on
        // the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(MelrodexFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> all = Shadows.shadowOf(manager).getAllNotifications();
        // Null means that no notification was posted at all, which differs from an empty array:
        // that means a notification with no content intent.
        if (all.isEmpty()) return null;
        // The last notification is taken because notifications from earlier calls in the same test
        // stay listed.
        Notification last = all.get(all.size() - 1);
        return last.contentIntent == null ? new Intent[0] : Shadows.shadowOf(last.contentIntent).getSavedIntents();
    }

    @Test
    public void aWorkflowMessageOpensItsScreenOverTheHomeOnlyWhenSignedIn() {
        String[] report = {"type", "1", "message", "Report approved", "resource_id", "rep-7", "is_completed", "false", "requestor_id", "user-1"};
        // No cid is stored yet, so the message posts nothing.
        assertEquals(null, pushed(report));
        // commit writes at once, so the next message sees the cid.
        SignIn.prefs().edit().putString("melrodex-cid", "user-1").commit();

        // One's own report opens as its employee; the home lies under it.
        Intent[] opened = pushed(report);
        // The notification starts two intents: the home first, with the report screen on top, so
        // Back from the report lands on the home.
        assertEquals(DashBoardActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(ReportWorkFlowActivity.class.getName(), opened[1].getComponent().getClassName());
        // The report id comes from the message's resource_id.
        assertEquals("rep-7", opened[1].getStringExtra("id"));
        assertTrue(opened[1].getBooleanExtra("employee", false));
    }

    /** Runs the event stream services the app has started, in the order it started them. */
    static void runStartedServices(MelrodexApplication app) {
        // Each call removes one intent from the queue, so services started during the loop are run
        // too.
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            // Services of other classes are taken off the queue and not run.
            if (name.equals(KinesisSaveRecordIService.class.getName()))
                Robolectric.buildIntentService(KinesisSaveRecordIService.class, started).create().handleIntent();
            else if (name.equals(KinesisSubmitAllRecordsIService.class.getName()))
                Robolectric.buildIntentService(KinesisSubmitAllRecordsIService.class, started).create().handleIntent();
        }
    }

    @Test
    public void screenEventsAreRecordedWithTheUserAndSentWhenTheAppGoesToTheBackground() throws Exception {
        SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        MelrodexApplication app = (MelrodexApplication) RuntimeEnvironment.getApplication();
        // This runs what the sign-in queued before the first trip to the background.
        runStartedServices(app);
        // The home's events wait in the app until it goes to the background; then they are
        // saved, and sent at the next trip to the background.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        runStartedServices(app);
        // A non-zero disk size means records are saved but not yet sent.
        assertTrue(app.kinesisRecorder.getDiskBytesUsed() > 0);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        runStartedServices(app);
        // Zero once the second trip has submitted them.
        assertEquals(0, app.kinesisRecorder.getDiskBytesUsed());
        StringBuilder sent = new StringBuilder();
        for (File record : new File(app.getDir("Kinesis", Context.MODE_PRIVATE), "submitted/MobileAndroid").listFiles())
            sent.append(new String(java.nio.file.Files.readAllBytes(record.toPath()))).append('\n');
        // The whole submitted text is the failure message, so a miss shows what was sent.
        assertTrue(sent.toString(), sent.toString().contains("\"Page\":\"DashBoardActivity\"")
                && sent.toString().contains("\"userId\":\"user-1\"") && sent.toString().contains("\"deviceOS\":\"Android\""));
    }
}
