/*
 * Static helpers for common UI work: clipboard copy with a toast, rounded tag backgrounds and tag
 * styling, category icon lookup, colored progress markers, snackbars and toasts, a countdown that
 * drives a ProgressBar, and tinting of menu items. The methods hold no state. A few build on each
 * other: copyText goes through copyTextWithMessage to showToast, and applyTagStyle goes through
 * createTagBackground.
 */
package com.melrodex.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.ui.IconGenerator;
import com.melrodex.android.v2.R;

public class UiUtils {

    public static void copyText(Context context, String label, String value) {
        copyTextWithMessage(context, label, value, null);
    }

    /**
     * A null or empty message falls back to the generic copied-to-clipboard text, so some toast is
     * shown either way.
     */
    public static void copyTextWithMessage(Context context, String label, String value, String message) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, value);
        clipboard.setPrimaryClip(clip);
        if (message != null && !message.isEmpty())
            showToast(context, message);
        else
            showToast(context, context.getString(R.string.text_copied_to_clipboard));
    }

    /**
     * Builds a rounded fill of one color, with both gradient stops equal and a 40 px corner
     * radius. A null or empty color gives the grey hint fill with no stroke. Any other value goes
     * through Color.parseColor, which throws IllegalArgumentException on text it cannot read. That
     * call sits outside the try, so the exception reaches the caller.
     */
    public static GradientDrawable createTagBackground(Context context, String color) {
        GradientDrawable background;
        if (color == null || color.isEmpty()) {
            int grey = context.getResources().getColor(R.color.hint_grey);
            background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{grey, grey});
            background.setCornerRadius(40);
        } else {
            background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(color), Color.parseColor(color)});
            background.setCornerRadius(40);
            background.setStroke(2, context.getResources().getColor(R.color.background_grey));
            try {
                background.setStroke(2, Color.parseColor(color));
            }catch (Exception ignored){ }
        }
        return background;
    }

    /**
     * Matching ignores case, and any unknown category gets the reimbursement icon. A null cateType
     * throws NullPointerException.
     */
    public static int getCategoryIcon(String cateType) {
        int id;
        if (cateType.equalsIgnoreCase("food")) {
            id = R.drawable.food_new;
        } else if (cateType.equalsIgnoreCase("imprest")) {
            id = R.drawable.imprest_new;
        } else if (cateType.equalsIgnoreCase("reimbursement")) {
            id = R.drawable.reimbursement_new;
        } else if (cateType.equalsIgnoreCase("medical")) {
            id = R.drawable.medical_new;
        } else if (cateType.equalsIgnoreCase("personal")) {
            id = R.drawable.personal_new;
        } else if (cateType.equalsIgnoreCase("gift")) {
            id = R.drawable.gift_new;
        } else {
            id = R.drawable.reimbursement_new;
        }
        return id;
    }

    public static void ignore(String msg) {
        // blank method
    }

    /** A screen view for the usage events, as AnalyticsUtils.trackScreen. */
    public static void logScreen(String screenName) {
        AnalyticsUtils.trackScreen(screenName);
    }

    /**
     * Same call as logScreen.
     */
    public static void trackScreen(String screenName) {
        AnalyticsUtils.trackScreen(screenName);
    }

    /**
     * With step = 255 / allStatus in integer math, red is 96 + step * status, green is 255 - step
     * * status, blue stays 124 and alpha 200. For allStatus 4 and status 1, step is 63, giving
     * (159, 192, 124). The last status of a sequence longer than one is forced to (254, 69, 51).
     * allStatus must be nonzero, or the division throws ArithmeticException.
     */
    public static Bitmap createProgressMarker(Context context, String message, int status, int allStatus) {
        IconGenerator iconFactory = new IconGenerator(context);
        int mStrokeColor = Color.argb(200, 96 + ((255 / allStatus) * status),
                (255 - ((255 / allStatus) * status)), 124);
        if (status == (allStatus - 1) && allStatus != 1)
            mStrokeColor = Color.argb(200, 254, 69, 51);

        iconFactory.setColor(mStrokeColor);
        // Below API 23 (M) the Context-taking setTextAppearance is used; from M on, the
        // single-argument form is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            iconFactory.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);
        else
            iconFactory.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small);
        return iconFactory.makeIcon(message);
    }

    /**
     * A null color becomes "#9E9E9E". If setting the text or building the background throws, for
     * example on an unparsable color, a plain grey rounded fill is used instead. The text color is
     * white in every case.
     */
    public static void applyTagStyle(Context context, TextView textView, String str, String color) {
        GradientDrawable background = null;
        try {
            if (color == null)
                color = "#9E9E9E";
            textView.setText(str);
            background = createTagBackground(context, color);
        } catch (Exception e) {
           int grey = context.getResources().getColor(R.color.hint_grey);
            background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{grey, grey});
            background.setCornerRadius(40);
        }
        textView.setTextColor(context.getResources().getColor(R.color.white));
        textView.setBackground(background);
    }

    /**
     * @param actionResString Expecting string id as action button text
     */
    public static Snackbar showSnackbarWithAction(final Context context, View rootView, String message, int duration, int color, int actionResString) {

        // color is a resource id passed to setBackgroundResource, not a color value. An action is
        // attached only for hint_settings, which opens the system settings, or hint_app, which
        // opens this app's details page. Any other id shows the snackbar with no action. Both
        // actions need an Activity context and do nothing otherwise.
        Snackbar snackbar = Snackbar.make(rootView, message, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundResource(color);
        View.OnClickListener onClickListener = null;

        if(actionResString == R.string.hint_settings) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof Activity)
                        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            };
            snackbar.setAction(actionResString, onClickListener);
        }else if(actionResString == R.string.hint_app) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof Activity) {

                        Activity activity = (Activity) context;
                        Intent intent = new Intent();
                        intent.setAction(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                context.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivityForResult(intent, 100);
                    }
                }
            };
            snackbar.setAction(actionResString, onClickListener);
        }

        snackbar.show();
        return snackbar;
    }

    public static void showSnackbar(View rootView, String message, int duration){

        // A null message shows nothing.
        if(message ==null)
            return;
        Snackbar snackbar = Snackbar.make(rootView, message, duration);
        snackbar.show();
    }

    public static void showToast(Context context, String msg) {
        showToastWithDuration(context, msg, Toast.LENGTH_LONG);
    }

    public static void showToastWithDuration(Context context, String msg, int duration) {
        // A null message or context shows nothing.
        if (null != msg && null != context)
            Toast.makeText(context, msg, duration).show();
    }


    /**
     * Counts down secondsRemaining seconds, ticking once a second, and sets the bar to the
     * percentage elapsed so far. For secondsRemaining 10 and a tick with 7000 ms left: seconds is
     * 7, elapsed 3, progress 30, and the listener receives 7 and 30. The timer is already started
     * when returned and can be cancelled by the caller.
     */
    public static CountDownTimer startCountdown(final int secondsRemaining, final ProgressBar progressBar, final CountdownListener listener){
        return new CountDownTimer(secondsRemaining * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished/1000;
                long secondsElapsed = secondsRemaining - seconds;
                long percentageRemaining = (secondsElapsed * 100) / secondsRemaining;
                progressBar.setProgress((int) percentageRemaining);
                if(listener != null){
                    listener.onTick2(secondsRemaining - secondsElapsed, percentageRemaining);
                }
            }

            @Override
            public void onFinish() {
                if(listener != null)
                    listener.onFinish2();
            }
        }.start();
    }

    /**
     * Callbacks from startCountdown. The second argument of onTick2 is the elapsed percentage that
     * also drives the ProgressBar.
     */
    public interface CountdownListener{
        void onTick2(long secondsRemaining, long percentRemaining); // will tick every 1 sec
        void onFinish2();
    }


    /**
     * Puts the icon inside the title text: a "*" at index 0 is replaced by an ImageSpan of a copy
     * of the icon, followed by two spaces and the title. A color of 0 means no tint. Icon and text
     * tint apply only above API 26 (O). Without a usable icon, only the title is colored, from API
     * 23 on.
     */
    public static void tintMenuItem(Context context, MenuItem item, int color){

        // Check if we have icon
        if((item.getIcon() != null && item.getIcon().getConstantState() != null)) {
            //Get icon drawable
            Drawable newIcon = item.getIcon().getConstantState().newDrawable();

            //Tint only method on android
            if (color != 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.O)

                newIcon.mutate().setTint(color);

            //Putting that on a menu item in the top bar.
            SpannableStringBuilder builder = new SpannableStringBuilder() .append("*") .append("  ")
                    .append(item.getTitle());
            if (color != 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                builder.setSpan(new ForegroundColorSpan(color), 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

                // ImageSpan draws the drawable within its bounds, so they are set to the intrinsic
                // size for the icon to show.
                newIcon.setBounds(0,0,newIcon.getIntrinsicWidth(),newIcon.getIntrinsicHeight());


            // SPAN_EXCLUSIVE_EXCLUSIVE over [0, 1) covers only the "*" placeholder.
            builder.setSpan(new ImageSpan(newIcon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(builder);

        }else{
            SpannableString spanString = new SpannableString(item.getTitle());
            if(color != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }

    }
}
