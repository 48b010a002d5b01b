/*
 * Turns Firebase Cloud Messaging pushes into local notifications, or a foreground dialog, for
 * several kinds of event: card and wallet transactions, card status, approval workflows, receipt
 * scans, UPI payments and money requests, announcements and generic text. onMessageReceived hands
 * chat-library pushes to Freshchat and sends other data messages to handleDataMessage, which picks
 * a builder method from the "type" field. Each builder reads its own keys from the payload and
 * chooses the screens a tap should open. Most of them stack those screens above DashBoardActivity
 * in one PendingIntent and post on the channel "notification_melrodex_enterprise". onNewToken
 * stores a registration flag in the "melrodex_pref" preferences that the workflow handler also
 * reads for the customer id.
 */
package com.melrodex.android.v2;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.MoneyRequestDialog;
import com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity;
import com.melrodex.android.v2.activity.ReportWorkFlowActivity;
import com.melrodex.android.v2.activity.SimilarExpensesActivity;
import com.melrodex.android.v2.activity.TRFNEWGENERICWORKFLOWActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.activity.TravelRequestsActivity;
import com.melrodex.android.v2.activity.UPIPaymentFinal;
import com.melrodex.android.v2.activity.UPITransactionsActivity;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.AppUtils;

import app.request.PushRegistrationRequest;
import api.parser.TransactionParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields, so each push is handled on its own from the payload and the shared preferences.
 */
public class MelrodexFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Needs "message" in the payload. If it is missing, getString throws and the catch below ends
     * the method without posting anything.
     */
    private void showAnnouncementNotification(JSONObject jsonObject) {
        try {
            String message = jsonObject.getString("message");

            // The channel id passed here must match the channel created below for Android O and
            // later, or the system will not show the notification.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
            notificationBuilder.setContentTitle("NORTHWIND");
            notificationBuilder.setContentText(message);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setAutoCancel(true);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);


            Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
            // Gson copies the whole payload into a HashMap<String, String>; for example
            // {"type":"ANNOUNCEMENT","message":"Hi"} becomes a two-entry map. The anonymous
            // TypeToken subclass keeps the generic type at runtime.
            HashMap<String, String> map =
                    (HashMap<String, String>) new Gson().fromJson(jsonObject.toString(),
                            new TypeToken<HashMap<String, String>>() {
                            }.getType());
            // HashMap is Serializable, so the map travels as one extra that DashBoardActivity can
            // read back under this key.
            dashboardIntent.putExtra("push_notification_data", map);
            // CLEAR_TASK removes any task the app already has, so a tap on this notification
            // starts fresh from the dashboard.
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The request code comes from AppUtils.randomInt(). PendingIntents that differ only in
            // their extras count as the same, so a distinct code keeps each announcement's map
            // from being merged with another's.
            PendingIntent pendingIntent = PendingIntent
                    .getActivities(getBaseContext(), AppUtils.randomInt(), new Intent[]{dashboardIntent},
                            PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O. Creating a channel whose id already
            // exists does not make a second one, so repeating this on every push is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // notify replaces any posted notification that has the same id. A new value from
            // AppUtils.randomInt() lets announcements stack unless two values happen to match.
            notificationManager.notify(AppUtils.randomInt(), notificationBuilder.build());
        } catch (JSONException e) {}
    }

    /**
     * Routes a UPI payment push either to one payment or to the payment list, depending on whether
     * the payload names a payment.
     */
    private void showUpiPaymentNotification(JSONObject jsonObject) {

        try {


            String message = jsonObject.getString("message");
            // payment_id is optional. It stays empty when the key is absent, and that sends the
            // tap to the list screen below.
            String payment_id = "";
            if(jsonObject.has("payment_id"))
                 payment_id = jsonObject.getString("payment_id");
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
            notificationBuilder.setContentTitle("NORTHWIND");
            notificationBuilder.setContentText(message);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setAutoCancel(true);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);

            Intent intent = null;


            //UPIPaymentFinal,UPITransactionsActivity
            //if it is transaction with one specific transaction then open
            // it if not then open the list activity


            if (!payment_id.isEmpty()) {
                // Opens the single payment in view mode, flagged as coming from a notification.
                intent = new Intent(this, UPIPaymentFinal.class);
                intent.putExtra("payment_id",payment_id);
                intent.putExtra("from_notif_payment",true);
                intent.putExtra("view_mode",true);

            } else {
                intent = new Intent(this, UPITransactionsActivity.class);
                intent.putExtra("from_notif_payment",true);
            }

            // This is the root of the back stack: pressing back from the payment screen returns to
            // a cleared dashboard instead of leaving the app.
            Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // getActivities launches the array in order, so the last intent is the one shown and
            // the dashboard sits beneath it.
            PendingIntent pendingIntent = PendingIntent
                    .getActivities(getBaseContext(), AppUtils.randomInt(), new Intent[]{dashboardIntent, intent},
                            PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(AppUtils.randomInt(), notificationBuilder.build());


        } catch (JSONException e) {
            // Only a missing "message" can reach this catch, since payment_id is checked with
            // has() before it is read.
            Log.e("showOCRNotif" , e.getMessage());
        }
    }

    /**
     * Called only when isAppInForeground reports the app visible, so the request can be shown at
     * once instead of waiting for a tap.
     */
    private void openMoneyRequestDialog(String collect_txn_id) {
        Intent dialogIntent = new Intent(this, MoneyRequestDialog.class);
        dialogIntent.putExtra("upi_money_request", collect_txn_id);
        // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
        // EXCLUDE_FROM_RECENTS keeps the dialog's task out of the recent-apps list.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(dialogIntent);
    }

    /**
     * The background path for a money request. No content intent is set, so the notification
     * carries only the message text.
     */
    private void showMoneyRequestNotification(String collect_txn_id, String message) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
        notificationBuilder.setContentTitle("NORTHWIND");
        notificationBuilder.setContentText(message);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setAutoCancel(true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        notificationManager.notify(AppUtils.randomInt(), notificationBuilder.build());
    }

    /**
     * Handles approval-workflow pushes of type "1", "2", "3" and "9". It needs all five keys read
     * below; getBoolean also accepts the strings "true" and "false". Any missing key ends the
     * method with nothing posted.
     */
    private void showWorkflowNotification(JSONObject jsonObject) {
        try {
            String messageType = jsonObject.getString("type");
            String message = jsonObject.getString("message");
            String resourceId = jsonObject.getString("resource_id");
            boolean isCompleted = jsonObject.getBoolean("is_completed");
            String requestorId = jsonObject.getString("requestor_id");
            SharedPreferences sharedPreferences = getSharedPreferences("melrodex_pref",
                    MODE_PRIVATE);
            // The stored customer id decides whether the user is the requester of the item or an
            // approver of it.
            String customerId = sharedPreferences.getString("melrodex-cid", null);
            Intent intent = null;

            // With no stored customer id, nothing is posted at all.
            if(customerId==null || customerId.equals("")){
            } else {
                // Types outside the four cases leave intent null. The notification is then posted
                // without a tap action, which the null check further down allows for.
                switch (messageType) {
                    case "1":
                        intent = new Intent(this, ReportWorkFlowActivity.class);
                        intent.putExtra("id", resourceId);
                        if(customerId.equals(requestorId)) {
                            intent.putExtra("employee", true);
                        } else {
                            intent.putExtra("notification", true);
                        }
                        intent.putExtra("edit",true);
                        intent.putExtra("notifyParent",true);
                        break;
                    // Type "2" splits on completion. A completed request opens the travel request
                    // list for that trf_id, passing "submitted" as the string "true"; an open one
                    // goes to the workflow screen.
                    case "2":
                        if(isCompleted){
                            intent = new Intent(this, TravelRequestsActivity.class);
                            intent.putExtra("submitted", "true");
                            intent.putExtra("trf_id", resourceId);
                        } else {
                            // Inside this branch isCompleted is false, so the requester gets
                            // employee=true with edit=true, and anyone else gets notification=true
                            // with edit=true.
                            intent = new Intent(this, TRFNEWGENERICWORKFLOWActivity.class);
                            intent.putExtra("trf_id", resourceId);
                            if(customerId.equals(requestorId)) {
                                intent.putExtra("employee", true);
                                if (isCompleted) {
                                    intent.putExtra("edit", false);
                                } else {
                                    intent.putExtra("edit", true);
                                }
                            }else {
                                intent.putExtra("notification", true);
                                intent.putExtra("edit", true);
                            }
                            intent.putExtra("resource", true);
                        }
                        intent.putExtra("notifyParent",true);
                        break;
                    // Types "3" and "9" share one screen. Unlike type "1", notification=true is
                    // set for the requester as well.
                    case "3":
                    case "9":
                        intent = new Intent(this, MoneyRequestWorkFlowActivity.class);
                        intent.putExtra("mId", resourceId);
                        if (customerId.equals(requestorId)) {
                            intent.putExtra("employee", true);
                        }
                        intent.putExtra("notification",true);
                        // Example: type "3" with requestor_id equal to the stored id "C1" opens
                        // MoneyRequestWorkFlowActivity with mId, employee=true, notification=true
                        // and type "mr"; type "9" would pass "clr" instead.
                        intent.putExtra("type", messageType.equals("3") ? "mr" : "clr");
                        break;
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);
                notificationBuilder.setStyle(bigTextStyle);

                notificationBuilder.setContentTitle("NORTHWIND");
                notificationBuilder.setContentText(message);
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                notificationBuilder.setAutoCancel(true);

                // The stack is built only when a case matched, with the dashboard under the
                // workflow screen.
                if (intent != null) {

                    Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
                    dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    PendingIntent pendingIntent = PendingIntent
                            .getActivities(getBaseContext(), AppUtils.randomInt(), new Intent[]{dashboardIntent, intent},
                                    PendingIntent.FLAG_IMMUTABLE);

                    notificationBuilder.setContentIntent(pendingIntent);
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Reached whenever a customer id is stored, even when no case matched.
                notificationManager.notify(AppUtils.randomInt(), notificationBuilder.build());
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Fallback for unknown data types and for pushes that carry only a notification body.
     */
    private void showGenericNotification(String message) {
        Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setContentTitle("NORTHWIND");
        notificationBuilder.setContentText(message);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setAutoCancel(true);

        // The root intent clears the task. The second dashboard intent, which has no flags, is the
        // one shown on top.
        Intent rootIntent = new Intent(this, DashBoardActivity.class);
        rootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent
                .getActivities(getBaseContext(), AppUtils.randomInt(), new Intent[]{rootIntent, dashboardIntent},
                        PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(AppUtils.randomInt(), notificationBuilder.build());
    }

    /**
     * Handles receipt-scan results. "ocr_notif_type" is compared case-insensitively against five
     * values. Each is tested in its own if, but the values differ, so at most one sets the intent.
     */
    private void showOcrNotification(JSONObject jsonObject) {
        try {
            String ocrNotifType = jsonObject.getString("ocr_notif_type");
            String message = jsonObject.getString("message");

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
            notificationBuilder.setContentTitle("NORTHWIND");
            notificationBuilder.setContentText(message);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setAutoCancel(true);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);
            Intent intent = null;



            // A failed scan opens the transactions list for the given draft.
            if(ocrNotifType.equalsIgnoreCase("status_scan_failed")){
                intent = new Intent(this, TransactionsNewActivity.class);
                intent.putExtra("draft_id",jsonObject.getString("draft_id"));
            }

            if(ocrNotifType.equalsIgnoreCase("status_scan_completed_txn_failed")) {

                // "payload" arrives as a string that itself holds JSON, so it is parsed a second
                // time before fields can be read from it.
                JSONObject payload = new JSONObject(jsonObject.getString("payload"));
                String draftId = jsonObject.getString("draft_id");

                 TransactionModelNew trans = TransactionParser.parseTransactionString(payload.getJSONObject("transaction").toString());
                 // "extra_field" is a further JSON string inside the payload. Its "extra_fields"
                 // entry is taken from it and set on the parsed transaction before it is handed to
                 // the add-expense screen.
                 JSONObject extraFields = new JSONObject(payload.getString("extra_field"));
                 String string_extra_field = AppUtils.jsonStringOrNull(extraFields,"extra_fields");

                 trans.setExtra_field(string_extra_field);

                intent = new Intent(this, AddExpenseActivity.class);
                intent.putExtra("transaction", trans);
                intent.putExtra("draftId",draftId);

            }

            if(ocrNotifType.equalsIgnoreCase("status_similar_txns")){

                JSONObject payload = new JSONObject(jsonObject.getString("payload"));
                String draftId = jsonObject.getString("draft_id");

                // The draft id is passed under both "draftId" and "draft_id", and the whole
                // payload goes along as a string of similar transactions.
                intent = new Intent(this, SimilarExpensesActivity.class);
                intent.putExtra("draftId",draftId);
                intent.putExtra("similar_txns",payload.toString());
                intent.putExtra("draft_id",draftId);
            }

            if(ocrNotifType.equalsIgnoreCase("status_zero_similar_txns")){
                intent = new Intent(this, TransactionsNewActivity.class);
                intent.putExtra("draft_id",jsonObject.getString("draft_id"));
            }

            // When the scan has already created a transaction, the payload's txn_id opens that
            // expense directly.
            if(ocrNotifType.equalsIgnoreCase("scan_completed_txn_created")){
                JSONObject payload = new JSONObject(jsonObject.getString("payload"));
               intent = new Intent(this, ExpenseActivity.class);
               intent.putExtra("id",payload.getString("txn_id"));
            }

            // An unmatched type leaves intent null. The notification is then posted with text only
            // and no tap action.
            if(intent!=null) {
                intent.putExtra("fromPushNotif",true);
                Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pendingIntent = PendingIntent
                        .getActivities(getBaseContext(), AppUtils.randomInt(), new Intent[]{dashboardIntent, intent},
                                PendingIntent.FLAG_IMMUTABLE);

                notificationBuilder.setContentIntent(pendingIntent);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationManager.notify(AppUtils.randomInt(), notificationBuilder.build());
        } catch (JSONException e) {
        }
    }
    /**
     * Returns true only if one of the running processes has exactly the package name and
     * foreground importance. A process with a suffixed name would not match. A null service or a
     * null process list is treated as background.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager == null) return false;

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if(runningAppProcesses == null) return false;

        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo runningAppProcess: runningAppProcesses) {
            if(runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    runningAppProcess.processName.equals(packageName)){
                return true;
            }
        }

        return false;
    }

    /**
     * Chooses between an immediate dialog and a notification for a money request, using the
     * foreground check.
     */
    private void handleMoneyRequest(String collect_txn_id, String message) {
        if(isAppInForeground()){
            openMoneyRequestDialog(collect_txn_id);
        } else {
            showMoneyRequestNotification(collect_txn_id, message);
        }
    }

    /**
     * Entry point for data messages. The "type" value selects exactly one handler, and unknown
     * types fall through to the generic notification. If "type" or a key read here is missing, the
     * exception is swallowed and nothing is shown.
     */
    private void handleDataMessage(Map<String, String> data) {
        String messageType;
        // JSONObject(Map) copies the FCM data map, so every value here is a String and nested
        // payloads are still JSON text.
        JSONObject jsonObject = new JSONObject(data);
        try {
            messageType = jsonObject.getString("type");
            if (messageType.equals("CTRAN")) {
                showCardTransactionNotification(jsonObject.getString("transaction"), jsonObject.getString("message"));
            } else if (messageType.equals("WLOAD")) {
                showWalletLoadNotification(jsonObject.getString("transaction"), jsonObject.getString("message"));
            } else if (messageType.equals("WWITH")) {
                showWalletWithdrawNotification(jsonObject.getString("transaction"), jsonObject.getString("message"));
            } else if (messageType.equals("CSTC")) {
                showCardStatusNotification(jsonObject.getString("status"), jsonObject.getString("message"));
            } else if(messageType.equals("1") ||
                    messageType.equals("2") ||
                    messageType.equals("3") ||
                    jsonObject.get("type").equals("9")){
                // The "9" test reads the raw value with get(). That value is the same String as
                // messageType, so all four workflow types are matched the same way.
                showWorkflowNotification(jsonObject);
            } else if (messageType.equalsIgnoreCase("OCR_TXN")){
                showOcrNotification(jsonObject);
            } else if(messageType.equals("MONEYRQST")) {
                handleMoneyRequest(jsonObject.getString("collect_txn_id"),
                        jsonObject.getString("message"));
            } else if (messageType.equals("UPIPMT")) {
                showUpiPaymentNotification(jsonObject);
            } else if (messageType.equalsIgnoreCase("ANNOUNCEMENT")) {
                showAnnouncementNotification(jsonObject);
            }else {
                // Every type not matched above ends here, including types with a different case
                // from the ones tested with equals.
                showGenericNotification(jsonObject.getString("message"));
            }
        } catch (JSONException jsx) {}
    }


    /**
     * Called when FCM issues a new token. The token goes both to the app's registration step and
     * to the Freshchat library, so both keep receiving pushes.
     */
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        sendRegistrationToServer(newToken);
        Freshchat.getInstance(this).setPushRegistrationToken(newToken);
    }


    /**
     * Logs the data payload at error level, then splits by payload kind: data messages go to
     * Freshchat or handleDataMessage, and pushes with no data use the notification body.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("FCM Service", "Message data payload: " + remoteMessage.getData());

        if(remoteMessage.getData().size() > 0){
            // Freshchat is initialised for this context before handleFcmMessage is given the
            // message.
            if (Freshchat.isFreshchatNotification(remoteMessage)){ //To handle freshchat notification
                Freshchat.getInstance(this);
                Freshchat.handleFcmMessage(getApplicationContext(), remoteMessage);
            } else {
                handleDataMessage(remoteMessage.getData());
            }
        } else {
            // An empty data map is taken to mean a notification-only message, whose body becomes
            // the generic text.
            showGenericNotification(remoteMessage.getNotification().getBody());
        }

        remoteMessage.getNotification();
    }


    /**
     * The value from AppUtils.randomInt() is used three times: as the notification id, as the
     * request code of the attach action and as the "id" extra. The attach screen therefore knows
     * which notification it came from.
     */
    private void showCardTransactionNotification(String transactionData, String message) {
        if (transactionData == null) return;

        int notification_id = AppUtils.randomInt();
        TransactionModelNew transaction = TransactionParser
                .parseTransactionString(transactionData);

        Intent txnIntent = new Intent(this, ExpenseActivity.class);
        txnIntent.putExtra("transaction", transaction);

        // A second intent to the same screen carries attach_image=true, so the "ATTACH BILL"
        // action opens it ready to add a photo. A tap on the body opens the plain transaction.
        Intent imageAttachIntent = new Intent(this, ExpenseActivity.class);
        imageAttachIntent.putExtra("transaction", transaction);
        imageAttachIntent.putExtra("attach_image", true);
        imageAttachIntent.putExtra("id", notification_id);

        //Get Pending Intent for this action
        PendingIntent pendingAttachIntent = PendingIntent.getActivity(this, notification_id, imageAttachIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
        notificationBuilder.setContentTitle("Card Transaction");
        notificationBuilder.setContentText(message);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setAutoCancel(true);
        // The action button uses its own PendingIntent, separate from the content intent built
        // below.
        notificationBuilder.addAction(R.drawable.ic_add_a_photo_black_24dp, "ATTACH BILL", pendingAttachIntent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);

        Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The content intent puts the transaction screen above a cleared dashboard, under a
        // request code that differs from the attach action's.
        PendingIntent pendingIntent = PendingIntent
                .getActivities(getBaseContext(), AppUtils.randomInt(), new Intent[]{dashboardIntent, txnIntent},
                        PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Posting under notification_id ties this notification to the id passed in the attach
        // intent.
        notificationManager.notify(notification_id, notificationBuilder.build());
    }

    /**
     * Builds the tap stack like the card transaction handler, but without an attach action, and
     * does nothing when transactionData is null.
     */
    private void showWalletLoadNotification(String transactionData, String message) {
        if (transactionData != null) {
            TransactionModelNew transaction = TransactionParser
                    .parseTransactionString(transactionData);
            Intent txnIntent = new Intent(this, ExpenseActivity.class);
            txnIntent.putExtra("transaction", transaction);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.setContentTitle("Wallet Load");
            notificationBuilder.setContentText(message);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setAutoCancel(true);

            Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent
                    .getActivities(getBaseContext(), AppUtils.randomInt(), new Intent[]{dashboardIntent, txnIntent},
                            PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationManager.notify(AppUtils.randomInt(), notificationBuilder.build());
        }
    }

    /**
     * Same as wallet load apart from its title; it sets no expanded text style, so only the
     * single-line content text is used.
     */
    private void showWalletWithdrawNotification(String transactionData, String message) {
        if (transactionData != null) {
            TransactionModelNew transaction = TransactionParser
                    .parseTransactionString(transactionData);
            Intent txnIntent = new Intent(this, ExpenseActivity.class);
            txnIntent.putExtra("transaction", transaction);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
            notificationBuilder.setContentTitle("Wallet Withdraw");
            notificationBuilder.setContentText(message);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setAutoCancel(true);

            Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent
                    .getActivities(getBaseContext(), AppUtils.randomInt(), new Intent[]{dashboardIntent, txnIntent},
                            PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationManager.notify(AppUtils.randomInt(), notificationBuilder.build());
        }
    }

    /**
     * Status "0" appends "(Card Switched On)" and any other value appends "(Card Switched Off)".
     * For example, status "0" with message "Card updated" shows "Card updated (Card Switched On)".
     * The expanded big text holds the message without the suffix.
     */
    private void showCardStatusNotification(String status, String message){
        Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
        dashboardIntent.putExtra("card", "true");
        NotificationCompat.Builder notificationBuilder;

        if (status.equals("0")) {

            notificationBuilder =
                    new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.setContentTitle("Card Status Changed");
            notificationBuilder.setContentText(message + " (Card Switched On)");
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setAutoCancel(true);
        } else {
            notificationBuilder =
                    new NotificationCompat.Builder(this, "notification_melrodex_enterprise");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.setContentTitle("Card Status Changed");
            notificationBuilder.setContentText(message + " (Card Switched Off)");
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setAutoCancel(true);
        }

        // The cleared dashboard root sits under a second dashboard that carries card="true".
        Intent rootIntent = new Intent(this, DashBoardActivity.class);
        rootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent
                .getActivities(getBaseContext(), AppUtils.randomInt(), new Intent[]{rootIntent, dashboardIntent},
                        PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_melrodex_enterprise", "Northwind Business", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(AppUtils.randomInt(), notificationBuilder.build());
    }

    /**
     * Clears "is_reg_id_updated" and commits it synchronously before registering, so the flag is
     * false by the time the request is built.
     */
    private void sendRegistrationToServer(String token){
        SharedPreferences sharedPreferences = this.getSharedPreferences("melrodex_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_reg_id_updated", false);
        editor.commit();
        String customerId = sharedPreferences.getString("melrodex-cid", null);
        String authToken = sharedPreferences.getString("melrodex-token", null);
        // Registration needs both a stored customer id and an auth token. Without them no request
        // is made and the flag stays false.
        if(customerId != null && authToken != null){
            new PushRegistrationRequest(this.getApplication(), token, customerId, authToken);
        }
    }


}
