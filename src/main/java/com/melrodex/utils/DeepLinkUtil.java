/*
 * Routes incoming push notification payloads and deep-link URIs to the matching screen by building
 * an Intent and starting it on the given Context. handleNotificationPayload dispatches on the
 * payload's "type" field to the private open and handle helpers. handleDeepLink first routes on
 * the first URI path segment. If no path route returns, it falls through to an email-link flow
 * that checks the stored user id against the link's "userId". Query strings are parsed by
 * parseQueryParams and decodeParam. Both public entry points catch every exception and log it
 * through AppLogger and logcat.
 */
package com.melrodex.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.ChooseExistingReportActivity;
import com.melrodex.android.v2.activity.CommentsActivity;
import com.melrodex.android.v2.activity.CreateReportActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.ManageCardActivity;
import com.melrodex.android.v2.activity.MoneyRequestDialog;
import com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity;
import com.melrodex.android.v2.activity.ReportWorkFlowActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;
import com.melrodex.android.v2.activity.SimilarExpensesActivity;
import com.melrodex.android.v2.activity.TRFNEWGENERICWORKFLOWActivity;
import com.melrodex.android.v2.activity.TransactionDisputeActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.activity.TravelRequestsActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.TransactionModelNew;

import api.parser.TransactionParser;
import app.request.DraftTxnDetailTask2;
import app.core.common.logging.AppLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkUtil {
    private static HashMap<String, String> parseQueryParams(String url){

        HashMap<String, String> map = new HashMap<>();
        String segment[] = url.split("\\?");
        if(segment.length > 1){

            String queries[] = segment[1].split("&");
            for(String nameVal : queries){

                String nameValArr[] = nameVal.split("=");
                map.put(decodeParam(nameValArr[0]), (nameValArr.length > 1) ? decodeParam(nameValArr[1]) : "");
            }
        }

        return  map;
    }

    /**
     * URLDecoder turns "+" into a space and "%XX" sequences into UTF-8 characters. UTF-8 is always
     * supported, so returning the raw text is a fallback only. A malformed "%" escape throws
     * IllegalArgumentException instead, which is not caught here and reaches the caller's catch
     * block.
     */
    private static String decodeParam(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Only the branch whose "type" matches exactly runs (OCR_TXN is compared ignoring case), and
     * an unknown type does nothing. A missing "type" key, or a missing key needed by the chosen
     * branch, throws JSONException, which is logged below.
     */
    public static void handleNotificationPayload(HashMap<String, String> notifMap, Context activity) {
        try {
            JSONObject notifJSON = new JSONObject(notifMap);
            if (notifJSON.getString("type").equals("CTRAN")) {
                openCreditTransaction(notifJSON.getString("transaction"), activity);
            } else if (notifJSON.getString("type").equals("WLOAD")) {
                openLoadTransaction(notifJSON.getString("transaction"), activity);
            } else if (notifJSON.getString("type").equals("WWITH")) {
                openWithdrawalTransaction(notifJSON.getString("transaction"), activity);
            } else if (notifJSON.getString("type").equals("1") || notifJSON.getString("type").equals("2")
                    || notifJSON.getString("type").equals("3") || notifJSON.get("type").equals("9")) {
                handleWorkflowNotification(notifJSON, activity);
            } else if (notifJSON.getString("type").equalsIgnoreCase("OCR_TXN")) {
                handleOcrNotification(notifJSON, activity);
            } else if (notifJSON.getString("type").equals("MONEYRQST")) {
                // The money-request screen gets the collect_txn_id value, not a transaction JSON.
                openMoneyRequest(notifJSON.getString("collect_txn_id"), activity);
            } else if (notifJSON.get("type").equals("ANNOUNCEMENT")) {
                openAlerts(notifJSON, activity);
            }
        } catch (Exception err) {
            AppLogger.getInstance(activity).log(Log.getStackTraceString(err), AppLogger.LogLevel.ERROR,activity);
            Log.e("DeepLinkUtil",Log.getStackTraceString(err));
        }
    }

    /**
     * Path routes are tried first, and each one that opens a screen returns at once. A path
     * matching no route, a route whose required query key is missing, or a URI with no path
     * segments falls through to the userId check below.
     */
    public static void handleDeepLink(Uri uri, Context context){
        Log.e("uri",uri.toString());
        try {
            List<String> pathSegments = uri.getPathSegments();
            HashMap<String, String> queryParams = DeepLinkUtil.parseQueryParams(uri.toString());

            if (pathSegments != null && pathSegments.size() > 0) {

                // hasRole is stored as the "admin" flag before routing. Because commit writes
                // synchronously, the report branch reads the new value. Boolean.valueOf gives true
                // only for "true" in any case.
                if (queryParams.containsKey("hasRole")) {
                    PrefsUtils.getPrefs(context).edit().putBoolean("admin", Boolean.valueOf(queryParams.get("hasRole"))).commit();
                }

                String path = pathSegments.get(0);
                if (path.equalsIgnoreCase("expense") || path.equalsIgnoreCase("expenses")) {
                    if (pathSegments.size() > 1) {

                        String id = pathSegments.get(1);
                        // expense/addExpense prefers txn_id over draft_id. With neither, it drops
                        // to the generic txn_id check below, which then also fails and falls
                        // through to the userId check.
                        if (id.equalsIgnoreCase("addExpense")) {

                            if (queryParams.containsKey("txn_id")) {

                                Intent intent = new Intent(context, ExpenseActivity.class);
                                intent.putExtra("id", queryParams.get("txn_id"));
                                context.startActivity(intent);
                                return;

                            } else if (queryParams.containsKey("draft_id")) {

                                // The draft task is only constructed here with the draft id;
                                // nothing else is done with the instance.
                                new DraftTxnDetailTask2(context, queryParams.get("draft_id"), 101);
                                return;
                            }

                        }else if(id.equalsIgnoreCase("dispute") && pathSegments.size() > 2){

                            // expense/dispute/<id> takes the transaction id from the third path
                            // segment, not from the query. A dispute path with only two segments
                            // falls through.
                            String txnId = pathSegments.get(2);
                            Intent intent = new Intent(context, TransactionDisputeActivity.class);
                            intent.putExtra("txn_id", txnId);
                            context.startActivity(intent);
                            return;
                        }
                    }

                    // Fallback for expense URIs with any other second segment or none: opens the
                    // expense by its txn_id query value.
                    if (queryParams.containsKey("txn_id")) {
                        Intent intent = new Intent(context, ExpenseActivity.class);
                        intent.putExtra("id", queryParams.get("txn_id"));
                        context.startActivity(intent);
                        return;
                    }

                } else if(path.equalsIgnoreCase("profile")){
                    // profile always opens the shared placeholder screen in KYC mode and ignores
                    // any query values.
                    Intent intent = new Intent(context, ReusablePlaceholderActivity.class);
                    intent.putExtra("title", context.getString(R.string.label_kyc));
                    intent.putExtra("type", "kyc");
                    context.startActivity(intent);
                    return;
                } else if(path.equalsIgnoreCase("dashboard")){
                    // dashboard needs card_kit_id; without it the URI falls through to the userId
                    // check.
                    if (queryParams.containsKey("card_kit_id")) {

                        Intent intent = new Intent(context, ManageCardActivity.class);

                        intent.putExtra("id", queryParams.get("card_kit_id"));
                        context.startActivity(intent);
                        return;
                    }
                } else if(path.equalsIgnoreCase("report")){
                    if(queryParams.containsKey("tripId")) {
                        // Only non-admin users get the trip dialog. For admins, or when tripId is
                        // absent, the URI falls through to the userId check.
                        if (!PrefsUtils.getPrefs(context).getBoolean("admin", false)) {
                            final Dialog dialog = new Dialog(context);
                            dialog.setContentView(R.layout.add_trip_dialog_layout);
                            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            // The dialog cannot be cancelled, so it closes only through one of the
                            // three views wired below. Both report actions pass the same tripId
                            // but a different "from" marker.
                            dialog.setCancelable(false);
                            dialog.findViewById(R.id.tv_new_report).setOnClickListener((l) ->
                            {
                                Intent intent = new Intent(context, CreateReportActivity.class);
                                intent.putExtra("tripId", queryParams.get("tripId"));
                                intent.putExtra("from", "ReportCreationFromTrips");
                                context.startActivity(intent);
                                dialog.dismiss();
                            });

                            dialog.findViewById(R.id.tv_add_existing_report).setOnClickListener((l) ->
                            {
                                dialog.dismiss();
                                Intent intent = new Intent(context, ChooseExistingReportActivity.class);
                                intent.putExtra("tripId", queryParams.get("tripId"));
                                intent.putExtra("from", "AddTripToExistingTrips");
                                context.startActivity(intent);
                            });
                            dialog.findViewById(R.id.iv_close).setOnClickListener((l) -> dialog.dismiss());

                            dialog.show();
                            return;

                        }
                    }
                }
            }
            // Reached only when no path route returned. The context must be an EverythingDotMe,
            // otherwise the cast throws and the catch below logs it. Without a stored
            // "melrodex-cid", nothing happens.
            String cId = ((EverythingDotMe) context).prefs.getString("melrodex-cid", null);
            if (cId == null || queryParams == null) {
                return;
            }
            // A link without userId does nothing further. One whose userId differs, ignoring case,
            // from the stored id logs the user out instead of opening anything.
            if (queryParams.containsKey("userId")) {
                if (cId.equalsIgnoreCase(queryParams.get("userId"))) {

                    // Comment links from the generic workflow are matched on the raw URI text, and
                    // the whole URI is handed to the comments screen.
                    if(uri.toString().contains("genericworkflow") && uri.toString().contains("is_comment=true")){
                        if (queryParams.containsKey("hasRole")) {
                            PrefsUtils.getPrefs(context).edit().putBoolean("admin", Boolean.valueOf(queryParams.get("hasRole"))).commit();
                        }
                        Intent intent = new Intent(context, CommentsActivity.class);
                        intent.putExtra("emailCommentUrl", uri.toString());
                        context.startActivity(intent);
                    } else {
                        ((EverythingDotMe) context).prefs.edit().putBoolean("admin", true).apply();

                        if (queryParams.containsKey("container_type")) {
                            // container_type "1" opens a report workflow, "2" a travel request,
                            // and any other value a money request typed "mr" for "3" and "clr"
                            // otherwise. For example, container_type=4 gives type "clr". A link
                            // without container_type opens nothing.
                            if (String.valueOf(1).equalsIgnoreCase(queryParams.get("container_type"))) {

                                Intent intent = new Intent(context, ReportWorkFlowActivity.class);
                                intent.putExtra("id", queryParams.get("resource_id"));
                                intent.putExtra("emailLink", true);
                                // action_map is passed on as the decoded query string, unparsed.
                                intent.putExtra("actionMap", queryParams.get("action_map"));
                                context.startActivity(intent);

                            } else if (String.valueOf(2).equalsIgnoreCase(queryParams.get("container_type"))) {

                                Intent intent = new Intent(context, TRFNEWGENERICWORKFLOWActivity.class);
                                intent.putExtra("trf_id", queryParams.get("resource_id"));
                                intent.putExtra("emailLink", true);
                                intent.putExtra("actionMap", queryParams.get("action_map"));
                                context.startActivity(intent);

                            } else {
                                String containerType = queryParams.get("container_type");
                                Intent intent = new Intent(context, MoneyRequestWorkFlowActivity.class);
                                intent.putExtra("mId", queryParams.get("resource_id"));
                                intent.putExtra("edit", true);
                                intent.putExtra("emailLink", true);
                                intent.putExtra("actionMap", queryParams.get("action_map"));
                                intent.putExtra("type", String.valueOf(3).equalsIgnoreCase(containerType) ? "mr" : "clr");
                                context.startActivity(intent);
                            }
                        }
                    }
                } else {
                    ((EverythingDotMe) context).logout();
                }
            }

        } catch (Exception e) {
            AppLogger.getInstance(context).log(Log.getStackTraceString(e), AppLogger.LogLevel.ERROR,context);
            Log.e("DeepLinkUtil",Log.getStackTraceString(e));
        }
    }

    private static void openAlerts(JSONObject notifJSON, Context activity) {
        // Only a DashBoardActivity context can switch to the Alerts menu entry. From any other
        // context this does nothing, and the JSON is never read.
        if(activity instanceof DashBoardActivity){
            ((DashBoardActivity) activity).openMenuItemByTitle("Alerts");
        }
    }

    /**
     * The transaction JSON string is parsed into a model and passed to the expense screen as an
     * extra, the same steps as the credit and withdrawal helpers.
     */
    private static void openLoadTransaction(String transaction, Context activity) {
        if (transaction != null) {
            TransactionModelNew tmn = TransactionParser.parseTransactionString(transaction);
            Intent intent = new Intent(activity, ExpenseActivity.class);
            intent.putExtra("transaction", tmn);
            activity.startActivity(intent);
        }
    }

    // If notificaiton json for credit transaction contains "transaction" field then opens respective credit transaction details
    private static void openCreditTransaction(String transaction, Context activity) {
        if (transaction != null) {
            TransactionModelNew tmn = TransactionParser.parseTransactionString(transaction);
            Intent intent = new Intent(activity, ExpenseActivity.class);
            intent.putExtra("transaction", tmn);
            activity.startActivity(intent);
        }
    }

    // If notificaiton json for withdrawal transaction contains "transaction" field then opens respective withdrawal transaction details
    private static void openWithdrawalTransaction(String transaction, Context activity) {
        if (transaction != null) {
            TransactionModelNew tmn = TransactionParser.parseTransactionString(transaction);
            Intent intent = new Intent(activity, ExpenseActivity.class);
            intent.putExtra("transaction", tmn);
            activity.startActivity(intent);
        }
    }


    /**
     * At most one branch below matches, since each compares ocr_notif_type with a different value.
     * An unknown type leaves intent null and nothing starts. Only JSONException is caught here;
     * any other exception reaches handleNotificationPayload's catch.
     */
    private static void handleOcrNotification(JSONObject notifJSON, Context context) {

        try {
            Intent intent = null;
            String ocr_type = notifJSON.getString("ocr_notif_type");
            if (ocr_type.equalsIgnoreCase("status_scan_failed")) {
                intent = new Intent(context, TransactionsNewActivity.class);
                intent.putExtra("draft_id", notifJSON.getString("draft_id"));
            }
            if (ocr_type.equalsIgnoreCase("status_scan_completed_txn_failed")) {

                // The payload arrives as a JSON string nested in the notification. Its
                // "transaction" object becomes the model. Its "extra_field" value is itself a JSON
                // string whose "extra_fields" entry is copied onto the model.
                JSONObject payloadJSON = new JSONObject(notifJSON.getString("payload"));
                String draft_id = notifJSON.getString("draft_id");
                TransactionModelNew tmn = TransactionParser.parseTransactionString(payloadJSON.getJSONObject("transaction").toString());
                tmn.setExtra_field(MelrodexUtils.jsonStringOrNull(new JSONObject(payloadJSON.getString("extra_field")), "extra_fields"));
                intent = new Intent(context, AddExpenseActivity.class);
                intent.putExtra("transaction", tmn);
                intent.putExtra("draftId", draft_id);
            }
            if (ocr_type.equalsIgnoreCase("status_similar_txns")) {
                JSONObject payloadJSON = new JSONObject(notifJSON.getString("payload"));
                String draftId = notifJSON.getString("draft_id");
                intent = new Intent(context, SimilarExpensesActivity.class);
                intent.putExtra("draftId", draftId);
                intent.putExtra("similar_txns", payloadJSON.toString());
                // The draft id is passed under both "draftId" and "draft_id".
                intent.putExtra("draft_id", draftId);
            }
            if (ocr_type.equalsIgnoreCase("status_zero_similar_txns")) {
                intent = new Intent(context, TransactionsNewActivity.class);
                intent.putExtra("draft_id", notifJSON.getString("draft_id"));
            }
            if (ocr_type.equalsIgnoreCase("scan_completed_txn_created")) {
                JSONObject payloadJSON = new JSONObject(notifJSON.getString("payload"));
                intent = new Intent(context, ExpenseActivity.class);
                // Here the transaction id comes from the payload, not from the top-level
                // notification.
                intent.putExtra("id", payloadJSON.getString("txn_id"));
            }
            if (intent != null) {
                context.startActivity(intent);
            }

        } catch (JSONException e) {
            AppLogger.getInstance(context).log(Log.getStackTraceString(e), AppLogger.LogLevel.ERROR,context);
            Log.e("DeepLinkUtil",Log.getStackTraceString(e));
        }
    }

    /**
     * The argument is the collect_txn_id value. FLAG_ACTIVITY_NEW_TASK lets the activity start
     * from a non-Activity context, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
     */
    private static void openMoneyRequest(String transaction, Context activity) {
        if (transaction != null) {
            Intent intent = new Intent(activity, MoneyRequestDialog.class);
            intent.putExtra("upi_money_request", transaction);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
        }
    }

    /**
     * All four fields are read up front, so a payload missing any of them throws and opens
     * nothing, even for types that never use is_completed. The current user id comes from the
     * "melrodex_pref" shared preferences. With none stored, or an empty one, the method returns
     * without opening a screen.
     */
    private static void handleWorkflowNotification(JSONObject notifJSON, Context context) {

        try {
            String notificationType = notifJSON.getString("type");
            String resourceId = notifJSON.getString("resource_id");
            boolean isCompleted = notifJSON.getBoolean("is_completed");
            String requestorId = notifJSON.getString("requestor_id");
            String appUserId = context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).getString("melrodex-cid", null);
            if (appUserId == null || appUserId.equals("")) {
                return;
            }

            Intent intent = null;
            switch(notificationType){
                // Report workflow: the requestor sees it in employee mode, anyone else in
                // notification mode.
                case "1" : intent = new Intent(context, ReportWorkFlowActivity.class);
                    intent.putExtra("id", resourceId);
                    if (appUserId.equals(requestorId)) {
                        intent.putExtra("employee", true);
                    } else {
                        intent.putExtra("notification", true);
                    }
                    intent.putExtra("edit", true);
                    intent.putExtra("notifyParent", true);
                    break;

                // Travel request: an open one goes to the editable workflow screen. A completed
                // one goes to the travel request list with "submitted" set to the string "true".
                case "2" : if (!isCompleted) {
                    intent = new Intent(context, TRFNEWGENERICWORKFLOWActivity.class);
                    intent.putExtra("trf_id", resourceId);
                    if (appUserId.equals(requestorId)) {
                        intent.putExtra("employee", true);
                    } else {
                        intent.putExtra("notification", true);
                    }
                    intent.putExtra("edit", true);
                    intent.putExtra("resource", true);
                } else {
                    intent = new Intent(context, TravelRequestsActivity.class);
                    intent.putExtra("submitted", "true");
                    intent.putExtra("trf_id", resourceId);
                }
                    // notifyParent is added in both travel branches.
                    intent.putExtra("notifyParent", true);
                    break;

                // Types "3" and "9" open the same money-request screen. "notification" is set for
                // everyone, and the requestor also gets "employee". The type extra is "mr" in this
                // case and "clr" in case "9".
                case "3" : intent = new Intent(context, MoneyRequestWorkFlowActivity.class);
                    intent.putExtra("mId", resourceId);
                    if (appUserId.equals(requestorId)) {
                        intent.putExtra("employee", true);
                    }
                    intent.putExtra("notification", true);
                    intent.putExtra("type", notificationType.equals("3") ? "mr" : "clr");
                    break;
                case "9" : intent = new Intent(context, MoneyRequestWorkFlowActivity.class);
                    intent.putExtra("mId", resourceId);
                    if (appUserId.equals(requestorId)) {
                        intent.putExtra("employee", true);
                    }
                    intent.putExtra("notification", true);
                    intent.putExtra("type", notificationType.equals("3") ? "mr" : "clr");
                    break;
            }
            if(intent != null)
                context.startActivity(intent);
        } catch (Exception e) {
            AppLogger.getInstance(context).log(Log.getStackTraceString(e), AppLogger.LogLevel.ERROR,context);
            Log.e("DeepLinkUtil",Log.getStackTraceString(e));
        }
    }
}
