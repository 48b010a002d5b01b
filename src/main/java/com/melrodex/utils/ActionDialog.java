/*
 * Builds and immediately shows modal alert dialogs whose buttons pass a request code back to a
 * listener and then log the press. Each constructor sets the message, an optional title and the
 * button labels, and picks a listener: the context, an explicit listener or a fragment. It ends
 * with create() and show(). Each tracked button handler first calls the listener, then builds a
 * JSON record and passes it to reportEvent, which starts KinesisSaveRecordIService with that
 * record. The neutral button notifies its listener but logs nothing.
 */
package com.melrodex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.services.KinesisSaveRecordIService;

import app.constants.SmsConstants;

import org.json.JSONObject;

/**
 * An AlertDialog.Builder whose constructors also display the dialog, so a caller only has to write
 * new ActionDialog(...) with the right arguments.
 */
public class ActionDialog extends AlertDialog.Builder {

    /**
     * Callbacks for the constructor that takes a Fragment and a neutral button label; the
     * requestCode passed back lets one listener tell apart several dialogs it opened.
     */
    public interface DialogFragmentListener {
        public void onPositiveClick(int requestCode);
        public void onNegativeClick(int requestCode);
        public void onNeutralClick(int requestCode);
    }

    /**
     * Callbacks for every other constructor; onPositiveClickAt is called only by the two
     * constructors that take an itemIndex, and they call it in place of onPositiveClick.
     */
    public interface DialogActivityListener {
        public void onPositiveClick(int requestCode);
        public void onNegativeClick(int requestCode);
        public void onPositiveClickAt(int requestCode, int itemIndex);
    }

    /**
     * Set once in each constructor except the neutral-button one, and read later from the click
     * handlers when the user presses a button.
     */
    private DialogActivityListener activityListener;
    /**
     * Assigned only by the neutral-button constructor and null in every other instance; it is
     * package-private, so other classes in com.melrodex.utils can read or replace it.
     */
    DialogFragmentListener fragmentListener;

    /**
     * Shows a non-cancelable dialog with a single button labelled from R.string.action_ok.
     */
    public ActionDialog(final Context context, int requestCode, String message) {
        super(context);
        // The context must implement DialogActivityListener; otherwise this cast throws
        // ClassCastException and no dialog is shown.
        activityListener = (DialogActivityListener) context;
        setCancelable(false);
        setMessage(message);
        setPositiveButton(R.string.action_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The listener runs before the tracking block, so a logging failure cannot
                        // stop the callback; an exception thrown by the listener skips the log
                        // record instead.
                        activityListener.onPositiveClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            // The application object must be a MelrodexApplication. A failed cast
                            // lands in the catch and drops only this event.
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            // Example record: viewType "dialog positive button", dialogMsg the
                            // message, activity the context's class name, deviceInfo,
                            // androidVersion as the SDK_INT integer, and eventTime; putOpt skips
                            // null values, so a null message leaves dialogMsg out.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            // The simple class name of the context, so a dialog opened from an
                            // activity class named MainActivity records "MainActivity".
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            // The time is taken at the moment of the click, not when the dialog
                            // was built, and is formatted with the shared
                            // SmsConstants.dateTimeFormat pattern.
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            // Serialized to a string because reportEvent carries the record as a
                            // String Intent extra.
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        // The constructor shows the dialog itself, so it must run where UI can be shown and with a
        // context able to host a dialog.
        create();
        show();
    }

    /**
     * Same as the OK-only form, plus a negative button whose label the caller may supply.
     */
    public ActionDialog(final Context context, int requestCode, String message,
                        String negativeButtonText) {
        super(context);
        activityListener = (DialogActivityListener) context;
        setCancelable(false);
        setMessage(message);
        setPositiveButton(R.string.action_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        activityListener.onPositiveClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        // A null label falls back to the localized R.string.action_cancel; any non-null string,
        // including an empty one, is used as given.
        setNegativeButton(negativeButtonText 	== null 		? context.getString(R.string.action_cancel) : negativeButtonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same order as the positive handler: onNegativeClick runs first, then a
                        // "dialog negative button" record is logged.
                        activityListener.onNegativeClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog negative button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        create();
        show();
    }

    /**
     * Both labels and cancelability come from the caller; a null label becomes the literal "Ok" or
     * "Cancel", not the localized resource strings used by other constructors.
     */
    public ActionDialog(final Context context, int requestCode, String positiveButtonText, String negativeButtonText, String message, boolean isCancellable) {
        super(context);
        activityListener = (DialogActivityListener) context;
        // When cancelable and the user dismisses the dialog without a button, no listener method
        // runs, because only the button handlers here call the listener.
        setCancelable(isCancellable);
        setMessage(message);
        setPositiveButton(positiveButtonText == null ? "Ok" : positiveButtonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        activityListener.onPositiveClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            // Tracking uses the application context, so the dialog's context only
                            // supplies the class name recorded under "activity".
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });

        setNegativeButton(negativeButtonText == null ? "Cancel" : negativeButtonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The negative press is reported to onNegativeClick with the same
                        // requestCode that the positive handler uses.
                        activityListener.onNegativeClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog negative button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        create();
        show();
    }

    /**
     * Single-button variant whose label and cancelability come from the caller; a null label
     * becomes "Ok".
     */
    public ActionDialog(final Context context, int requestCode, String buttonText,
                        String message, boolean isCancellable) {
        super(context);
        activityListener = (DialogActivityListener) context;
        setCancelable(isCancellable);
        setMessage(message);
        setPositiveButton(buttonText == null ? "Ok" : buttonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        activityListener.onPositiveClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        create();
        show();
    }

    /**
     * Shows a titled, non-cancelable dialog with positive and negative buttons whose labels come
     * from the caller.
     */
    public ActionDialog(final Context context, int requestCode, String title, String message,
                        boolean isCancellable, String positiveButtonText, String negativeButtonText) {
        super(context);
        activityListener = (DialogActivityListener) context;
        setCancelable(false);
        setMessage(message);
        setTitle(title);
        // Only an empty label is replaced with the localized default; a null label reaches the
        // builder unchanged.
        if (positiveButtonText != null && positiveButtonText.isEmpty())
            positiveButtonText = context.getResources().getString(R.string.action_ok);
        if (negativeButtonText != null && negativeButtonText.isEmpty())
            negativeButtonText = context.getResources().getString(
                    R.string.action_cancel);
        setPositiveButton(positiveButtonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Titled dialogs report clicks the same way as untitled ones; the title is
                        // not part of the tracking record.
                        activityListener.onPositiveClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        setNegativeButton(negativeButtonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activityListener.onNegativeClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog negative button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        create();
        show();
    }

    /**
     * Non-cancelable dialog with the localized OK and Cancel labels, both reporting to the context
     * acting as listener.
     */
    public ActionDialog(final Context context, int requestCode, String message,
                        boolean isCancellable) {
        super(context);
        activityListener = (DialogActivityListener) context;
        setCancelable(false);
        setMessage(message);
        setPositiveButton(R.string.action_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        activityListener.onPositiveClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        setNegativeButton(R.string.action_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Cancel reports onNegativeClick before logging, matching the OK handler's
                        // order.
                        activityListener.onNegativeClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog negative button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        create();
        show();
    }

    /**
     * Fragment-facing variant with a third, neutral button; its clicks go to fragmentListener
     * rather than activityListener.
     */
    public ActionDialog(final Context context, Fragment fragment, int requestCode,
                        String message, String neutralButtonText, boolean isCancellable) {
        super(context);
        // A non-null fragment must implement DialogFragmentListener; with a null fragment the
        // context must implement it, otherwise the cast throws ClassCastException. For example,
        // passing null from an activity that implements the interface sends all clicks to the
        // activity.
        fragmentListener = fragment 	!= null ? (DialogFragmentListener) fragment : (DialogFragmentListener) context;
        setCancelable(isCancellable);
        setMessage(message);
        setPositiveButton(R.string.action_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Same click order as the activity variants, but the callback goes to the
                        // fragment-side interface.
                        fragmentListener.onPositiveClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        setNegativeButton(R.string.action_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        fragmentListener.onNegativeClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog negative button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        // The neutral label is passed as given, and its handler only calls onNeutralClick, with no
        // tracking record.
        setNeutralButton(neutralButtonText,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragmentListener.onNeutralClick(requestCode);
                    }
                });
        create();
        show();
    }

    /**
     * The listener is passed in directly, so the context does not need to implement the interface;
     * itemIndex is captured so the positive callback can say which item the dialog was about.
     */
    public ActionDialog(final Context context,
                        DialogActivityListener itemClickListener, final int itemIndex,
                        String message, final int requestCode) {
        super(context);
        this.activityListener = itemClickListener;
        setCancelable(false);
        setMessage(message);
        setPositiveButton(R.string.action_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Calls onPositiveClickAt with the captured index instead of
                        // onPositiveClick; the negative button below still calls plain
                        // onNegativeClick without the index.
                        activityListener.onPositiveClickAt(requestCode, itemIndex);

                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        setNegativeButton(R.string.action_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Negative clicks carry only the requestCode, so the listener gets no
                        // itemIndex for a cancel.
                        activityListener.onNegativeClick(requestCode);
// Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog negative button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        create();
        show();
    }

    /**
     * Fully configurable variant with an explicit listener, a title, both labels and
     * cancelability.
     */
    public ActionDialog(final Context context,
                        DialogActivityListener itemSelectedListener, int requestCode,
                        String positiveButtonText, String negativeButtonText, String title, String message, boolean isCancelable) {
        super(context);
        this.activityListener = itemSelectedListener;
        setCancelable(isCancelable);
        setMessage(message);
        setTitle(title);
        setPositiveButton(positiveButtonText == null ? "Ok" : positiveButtonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The listener is the explicit argument, so the context is used only to
                        // build the dialog and to fill the tracking record.
                        activityListener.onPositiveClick(requestCode);
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });

        // A null negative label gives "Cancel" when the dialog is not cancelable and an empty
        // string when it is. For example, isCancelable true with a null label gives negStr "". A
        // non-null label is kept whatever isCancelable is.
        String negStr = negativeButtonText == null ? (isCancelable ? "" : "Cancel") : negativeButtonText;
        setNegativeButton(negStr,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        activityListener.onNegativeClick(requestCode);
                        // Dismisses the dialog right after the listener returns and before the
                        // press is logged.
                        arg0.dismiss();
                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) context.getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog negative button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", context.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(context, jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        create();
        show();
    }

    /**
     * Fragment-hosted variant: the builder uses the fragment's context, and the fragment itself
     * must implement DialogActivityListener or the cast throws ClassCastException.
     */
    public ActionDialog(final Fragment fragment, int requestCode,
                        final int itemIndex, String message, boolean isCancellable) {
        super(fragment.getContext());
        activityListener = (DialogActivityListener) fragment;
        setCancelable(isCancellable);
        setMessage(message);
        setPositiveButton(R.string.action_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The captured itemIndex goes back with the requestCode, as in the
                        // explicit-listener item constructor.
                        activityListener.onPositiveClickAt(requestCode, itemIndex);

                        // Tracked user's press of action button.
                        try {
                            // The tracking context comes from fragment.getActivity(); if the
                            // fragment is detached by the time of the click, that call returns
                            // null and the resulting exception lands in the catch, dropping only
                            // this record.
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) fragment.getActivity().getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog positive button");
                            jsonObject.putOpt("dialogMsg", message);
                            // In this variant the "activity" field holds the fragment's class
                            // name, not the class name of its hosting activity.
                            jsonObject.putOpt("activity", fragment.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(fragment.getActivity(), jsonObject.toString());
                        } catch (Exception ex) {
                        }

                    }
                });
        setNegativeButton(R.string.action_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The negative button notifies the fragment without itemIndex, like the
                        // other item-based constructor.
                        activityListener.onNegativeClick(requestCode);

                        // Tracked user's press of action button.
                        try {
                            MelrodexApplication mMelrodexApplication = (MelrodexApplication) fragment.getActivity().getApplicationContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("viewType", "dialog negative button");
                            jsonObject.putOpt("dialogMsg", message);
                            jsonObject.putOpt("activity", fragment.getClass().getSimpleName());
                            jsonObject.putOpt("deviceInfo", mMelrodexApplication.getDeviceName());
                            jsonObject.putOpt("androidVersion", Build.VERSION.SDK_INT);
                            jsonObject.putOpt("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            reportEvent(fragment.getActivity(), jsonObject.toString());
                        } catch (Exception ex) {
                        }
                    }
                });
        create();
        show();
    }

    /**
     * Sends one serialized event by starting KinesisSaveRecordIService with the record under the
     * "eventString" extra key; any exception from startService propagates into the caller's catch
     * block, so the record is lost without affecting the dialog.
     */
    private void reportEvent(Context context, String eventRecord) {
        Intent startRecordingService = new Intent(context, KinesisSaveRecordIService.class);
        startRecordingService.putExtra("eventString", eventRecord);
        context.startService(startRecordingService);
    }
}
