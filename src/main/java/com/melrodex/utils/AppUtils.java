package com.melrodex.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;

/**
 * The helpers of MelrodexUtils, with those only the account, UPI, travel and report screens use.
 */
public class AppUtils extends MelrodexUtils {

    /** A random non-negative id, e.g. for a notification. */
    public static int randomInt() {
        return new SecureRandom().nextInt(Integer.MAX_VALUE);
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String getStringOrNull(JSONObject json, String key) {
        return jsonStringOrNull(json, key);
    }

    public static boolean optBoolean(JSONObject json, String key) {
        return jsonBooleanOrFalse(json, key);
    }

    /** A JSON array text as strings (JSON nulls skipped); empty for null or other text. */
    public static String[] jsonArrayToStringArray(String jsonArray) {
        if (jsonArray == null) return new String[0];
        try {
            JSONObject holder = new JSONObject().put("a", new JSONArray(jsonArray));
            return jsonStringList(holder, "a").toArray(new String[0]);
        } catch (JSONException e) {
            return new String[0];
        }
    }

    /** The organisation's label of a module (flex text). */
    public static String getModuleLabel(String key, String defaultText) {
        return getFlexText(key, defaultText);
    }

    public static boolean isModuleDisabled(String key) {
        return isFlexHidden(key);
    }

    public static String getFilterSeparator() {
        return " : ";
    }

    /** Initials of the given name, e.g. "Asha K Rao" gives "AR". */
    public static String getNameInitials(Context context, String name) {
        return initials(name);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static void showMessage(Context context, String message) {
        if (context != null && message != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String formatDate(long millis, String format) {
        return formatMillis(millis, format);
    }

    /** A local date time in format as the server's UTC time, same format. */
    public static String formatDate(String localDate, String format) {
        return CommonUtils.reformatDateToUtc(localDate, format);
    }

    /** Millis as text, as the server's UTC time. */
    public static String formatTimestamp(String millis) {
        return CommonUtils.millisStringToUtc(millis);
    }

    public static String reformatDate(String value, String sourceFormat, String targetFormat) {
        return DateUtils.reformatDate(value, sourceFormat, targetFormat);
    }

    /** An amount formatted in the device's locale, with "." as its decimal separator. */
    public static String normalizeDecimalSeparator(String amount, Context context) {
        return amount == null ? null : amount.replace(',', '.');
    }

    /** The device's first non-loopback IPv4 address, or "" without one. */
    public static String getIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (SocketException | NullPointerException e) {
            return "";
        }
        return "";
    }

    /** Make, model and Android version of the device. */
    public static JSONObject getDeviceModelInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("sdk", Build.VERSION.SDK_INT);
        } catch (JSONException ignored) {
        }
        return info;
    }

    /** The device details with its id and the app version. */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = getDeviceModelInfo();
        try {
            info.put("device_id", getAndroidIdSafe(context));
            info.put("app_version", getAppVersion(context));
        } catch (JSONException ignored) {
        }
        return info;
    }

    public static void slideInRight(View view, long duration) {
        view.setTranslationX(view.getWidth() > 0 ? view.getWidth() : 200);
        view.setVisibility(View.VISIBLE);
        view.animate().translationX(0f).alpha(1f).setDuration(duration).start();
    }

    public static void slideOutRight(final View view, long duration) {
        view.animate().translationX(view.getWidth() > 0 ? view.getWidth() : 200).alpha(0f).setDuration(duration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                }).start();
    }
}
