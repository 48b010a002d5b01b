/*
 * Adds more entry points and a few helpers of its own to MelrodexUtils. Most methods are one-line
 * aliases that pass their arguments straight to a MelrodexUtils method, so several names share one
 * behaviour. The rest work directly with the device's calendar and zone, the display density, the
 * main looper, app storage and the content resolver. No state is kept between calls.
 */
package com.melrodex.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.core.common.logging.AppLogger;

/**
 * The helpers of MelrodexUtils, with those only the expense, travel, card and sign-in screens use.
 */
public class CommonUtils extends MelrodexUtils {

    /**
     * A missing key or a JSON null gives null here and false from getBoolean, never an exception.
     */
    public static String getString(JSONObject json, String key) {
        return jsonStringOrNull(json, key);
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return jsonBooleanOrFalse(json, key);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return jsonObjectOrNull(json, key);
    }

    /** Up to two decimals, no grouping, "." as separator: 25000.0 gives "25000", 99.5 "99.5". */
    public static String formatNumberNoGrouping(double value) {
        // Locale.US keeps the separator as '.' even on devices whose locale writes ','. Values
        // with more than two decimals are rounded to two.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /**
     * All three parse strictly and give 0 for null or for text that doesn't match the format
     * exactly.
     */
    public static long dateToMillis(String date, String format) {
        return parseDateToMillisSafe(date, format);
    }

    public static long getMillis(String date, String format) {
        return parseDateToMillisSafe(date, format);
    }

    public static long parseToMillis(String date, String format) {
        return parseDateToMillisSafe(date, format);
    }

    /** A yyyy-MM-dd date; 0 when it does not parse. */
    public static long parseToMillis(String date) {
        return parseDateToMillisSafe(date, "yyyy-MM-dd");
    }

    public static Date parseDate(String date, String format) {
        return parseDateStrict(date, format);
    }

    public static String formatDate(long millis, String format) {
        return formatMillis(millis, format);
    }

    /** Today as yyyy-MM-dd. */
    public static String getCurrentDate() {
        return formatNow("yyyy-MM-dd");
    }

    /** Now as HH:mm:ss. */
    public static String getCurrentTime() {
        return formatNow("HH:mm:ss");
    }

    public static long startOfTodayMillis() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long firstDayOfMonthMillis() {
        Calendar cal = Calendar.getInstance();
        // Starts from midnight, so only the day needs changing: on 17 March this gives 1 March
        // 00:00.
        cal.setTimeInMillis(startOfTodayMillis());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    public static long getDayDifference(String date1, String date2, String format) {
        return daysBetweenDates(date1, date2, format);
    }

    public static long getDaysBetween(String date1, String date2, String format) {
        return daysBetweenDates(date1, date2, format);
    }

    /**
     * "15/03/2024" gives "2024-03-15 00:00:00"; the result is null when the text doesn't parse as
     * dd/MM/yyyy.
     */
    public static String getFromDateTime(String date) {
        return toIsoDateWithTime(date);
    }

    /**
     * Same day, but with the current time, such as "2024-03-15 14:05:09".
     */
    public static String getToDateTime(String date) {
        return toIsoDateWithTimeNow(date);
    }

    /** Millis as text, as the server's UTC time (yyyy-MM-dd HH:mm:ss); null when not a number. */
    public static String millisStringToUtc(String millis) {
        // trim allows padded text. Catching RuntimeException covers both a non-number and a null
        // argument. "0" gives "1970-01-01 00:00:00".
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(SERVER_DATE_TIME, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(Long.parseLong(millis.trim())));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A local date time in format as UTC, same format; "" when it does not parse. */
    public static String reformatDateToUtc(String localDate, String format) {
        // Read in the device's zone and written in UTC: on a device 5:30 ahead of UTC, "2024-03-15
        // 10:00:00" becomes "2024-03-15 04:30:00".
        return reformat(localDate, format, format, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setupFilterDrawer(ViewGroup drawerLayout, View drawer, Activity activity) {
        setDrawerWidth(drawerLayout, drawer, activity);
    }

    /** Taps the view after a short delay, so an input field gets the focus and the keyboard. */
    public static void simulateDelayedTap(final View view) {
        // Posted to the main looper, since views take touch events on the UI thread. The down and
        // up events share one timestamp and the view's top-left corner, so the view sees a single
        // tap.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
                MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
                view.dispatchTouchEvent(down);
                view.dispatchTouchEvent(up);
                // Both events are recycled only after dispatch returns, handing them back to
                // MotionEvent's pool.
                down.recycle();
                up.recycle();
            }
        }, 200);
    }

    /** The folder of captured bills ("Billora" in the app's pictures), or null when it can't be made. */
    public static File getImagesFolder(Context context) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage isn't available, so internal
        // storage is used instead.
        File folder = new File(base != null ? base : context.getFilesDir(), "Billora");
        // The result is null only when the folder neither exists nor can be created.
        return folder.exists() || folder.mkdirs() ? folder : null;
    }

    public static boolean saveImageBytesToFile(File file, byte[] data, Context context) {
        // Replaces any existing content. The stream is closed on success and on failure.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            AppLogger.getInstance(context).log(getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, "saveImageBytesToFile");
            return false;
        }
    }

    /** The size of the document in MB (1024 * 1024 bytes); 0 when it is unknown. */
    public static double getFileSizeMb(Uri uri, Context context) {
        long bytes = 0;
        // A missing scheme is read as a plain path. Other schemes ask the content resolver for
        // OpenableColumns.SIZE.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            bytes = new File(uri.getPath()).length();
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                // A null cursor, no row or an unknown size leaves bytes at 0. try-with-resources
                // skips close for a null cursor.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) bytes = cursor.getLong(0);
            }
        }
        // 3,145,728 bytes gives 3.0.
        return bytes / (1024.0 * 1024.0);
    }
}
