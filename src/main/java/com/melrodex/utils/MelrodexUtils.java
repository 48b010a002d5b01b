package com.melrodex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melrodex.android.v2.R;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.TransactionModelNew;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import app.core.common.logging.AppLogger;
import app.sync.core.service.BackgroundSyncManager;

/**
 * Helpers shared by the whole app: reading server JSON whose fields may be missing, dates and
 * amounts in the formats the screens and the server use, the organisation's labels ("flex"
 * texts), device details, files and small view helpers. AppUtils and CommonUtils extend it and
 * add the helpers only their callers use.
 */
public class MelrodexUtils {

    /** Dates the server sends and receives: "yyyy-MM-dd HH:mm:ss", in UTC. */
    public static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    static final String PREFS = "melrodex_pref";
    static final String FLEX_PREF_KEY = "flexi";
    private static final long DAY_MILLIS = 86400000L;

    /** The organisation's labels from the "flexi" list of the user info, see saveFlexJson. */
    static JSONArray flexItems;

    ///////////////////////////////////////
    ////// JSON: a missing key or a JSON null gives the default, never an exception
    ///////////////////////////////////////

    private static Object jsonValue(JSONObject json, String key) {
        if (json == null || key == null || json.isNull(key)) return null;
        return json.opt(key);
    }

    public static String jsonStringOrNull(JSONObject json, String key) {
        Object value = jsonValue(json, key);
        return value == null ? null : value.toString();
    }

    public static String jsonStringOrEmpty(JSONObject json, String key) {
        String value = jsonStringOrNull(json, key);
        return value == null ? "" : value;
    }

    public static String getJsonString(JSONObject json, String key) {
        return jsonStringOrNull(json, key);
    }

    public static String getStringFromJson(JSONObject json, String key) {
        return jsonStringOrNull(json, key);
    }

    public static String getStringValue(JSONObject json, String key) {
        return jsonStringOrNull(json, key);
    }

    public static String optString(JSONObject json, String key) {
        return jsonStringOrNull(json, key);
    }

    public static String jsonString(JSONObject json, String key) {
        return jsonStringOrNull(json, key);
    }

    /** A JSON object, or text that parses as one; otherwise null. */
    public static JSONObject jsonObjectOrNull(JSONObject json, String key) {
        Object value = jsonValue(json, key);
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        return jsonObjectOrNull(json, key);
    }

    public static JSONObject optJSONObject(JSONObject json, String key) {
        return jsonObjectOrNull(json, key);
    }

    /** A JSON array, or text that parses as one; otherwise null. */
    public static JSONArray jsonArrayOrNull(JSONObject json, String key) {
        Object value = jsonValue(json, key);
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof String) {
            try {
                return new JSONArray((String) value);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return jsonArrayOrNull(json, key);
    }

    public static JSONArray optJSONArray(JSONObject json, String key) {
        return jsonArrayOrNull(json, key);
    }

    public static JSONArray getJSONArrayFromJson(JSONObject json, String key) {
        return jsonArrayOrNull(json, key);
    }

    /** true/false, "true"/"false" in any case, or a number (0 is false); else the default. */
    public static boolean jsonBooleanOrDefault(JSONObject json, String key, boolean defaultValue) {
        Object value = jsonValue(json, key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equals("1")) return true;
            if (text.equalsIgnoreCase("false") || text.equals("0")) return false;
        }
        return defaultValue;
    }

    public static boolean jsonBooleanOrTrue(JSONObject json, String key) {
        return jsonBooleanOrDefault(json, key, true);
    }

    public static boolean jsonBooleanOrFalse(JSONObject json, String key) {
        return jsonBooleanOrDefault(json, key, false);
    }

    public static boolean getJsonBoolean(JSONObject json, String key) {
        return jsonBooleanOrDefault(json, key, false);
    }

    public static boolean getJsonBoolean(JSONObject json, String key, boolean defaultValue) {
        return jsonBooleanOrDefault(json, key, defaultValue);
    }

    public static boolean getBooleanValue(JSONObject json, String key) {
        return jsonBooleanOrDefault(json, key, false);
    }

    public static boolean getBooleanValue(JSONObject json, String key, boolean defaultValue) {
        return jsonBooleanOrDefault(json, key, defaultValue);
    }

    /** A number, or text holding one; else the default. */
    private static Double jsonNumber(JSONObject json, String key) {
        Object value = jsonValue(json, key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static int jsonIntOrDefault(JSONObject json, String key, int defaultValue) {
        Double value = jsonNumber(json, key);
        return value == null ? defaultValue : value.intValue();
    }

    public static int jsonIntOrZero(JSONObject json, String key) {
        return jsonIntOrDefault(json, key, 0);
    }

    public static long jsonLongOrZero(JSONObject json, String key) {
        Object value = jsonValue(json, key);
        if (value instanceof Number) return ((Number) value).longValue();
        Double number = jsonNumber(json, key);
        return number == null ? 0L : number.longValue();
    }

    public static double jsonDoubleOrZero(JSONObject json, String key) {
        Double value = jsonNumber(json, key);
        return value == null ? 0.0 : value;
    }

    /** The keys of the object in its own order; empty for null. */
    public static List<String> jsonKeys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        if (json == null) return keys;
        Iterator<String> it = json.keys();
        while (it.hasNext()) keys.add(it.next());
        return keys;
    }

    /** The array under key as strings (JSON nulls skipped); empty when there is none. */
    public static List<String> jsonStringList(JSONObject json, String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = jsonArrayOrNull(json, key);
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            if (!array.isNull(i)) list.add(array.opt(i).toString());
        }
        return list;
    }

    ///////////////////////////////////////
    ////// Flex texts: the organisation's own labels for modules and fields
    ///////////////////////////////////////

    /**
     * Keeps the "flexi" list of the user info: objects {"id": "121", "text": "Delegation",
     * "hidden": false}. It is stored in prefs under "flexi", so it also holds after a restart.
     */
    public static void saveFlexJson(SharedPreferences prefs, JSONArray flex) {
        flexItems = flex;
        if (prefs == null) return;
        if (flex == null) prefs.edit().remove(FLEX_PREF_KEY).apply();
        else prefs.edit().putString(FLEX_PREF_KEY, flex.toString()).apply();
    }

    /** Reads the stored list once a context is known; called as the app starts. */
    public static void loadFlexJson(Context context) {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(FLEX_PREF_KEY, null);
        try {
            flexItems = stored == null ? null : new JSONArray(stored);
        } catch (JSONException e) {
            flexItems = null;
        }
    }

    private static JSONObject flexItem(String key) {
        JSONArray items = flexItems;
        if (items == null || key == null) return null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && key.equals(jsonStringOrNull(item, "id"))) return item;
        }
        return null;
    }

    /** The organisation's text for key, or defaultText when it sets none. */
    public static String getFlexText(String key, String defaultText) {
        String text = jsonStringOrNull(flexItem(key), "text");
        return text == null ? defaultText : text;
    }

    public static boolean isFlexHidden(String key) {
        return jsonBooleanOrFalse(flexItem(key), "hidden");
    }

    ///////////////////////////////////////
    ////// Dates. Formats follow SimpleDateFormat in the device's zone unless UTC is named.
    ///////////////////////////////////////

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long getCurrentDateMillis() {
        return System.currentTimeMillis();
    }

    /** "0" for 0 millis; the format defaults to dd/MM/yyyy. */
    public static String formatMillis(long millis, String format) {
        return DateUtils.formatMillis(millis, format);
    }

    public static String formatTimestamp(long millis, String format) {
        return formatMillis(millis, format);
    }

    /** The format defaults to "dd/MM/yyyy hh:mm a". */
    public static String formatDateTime(long millis, String format) {
        return formatMillis(millis, format == null ? "dd/MM/yyyy hh:mm a" : format);
    }

    public static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static String formatTimeOfDay(Date date, String format) {
        return formatDate(date, format);
    }

    public static String formatNow(String format) {
        return formatDate(new Date(), format);
    }

    /** Today as yyyy-MM-dd. */
    public static String todayDateString() {
        return formatNow("yyyy-MM-dd");
    }

    /** 0 when date is null or does not parse. */
    public static long parseDateToMillisSafe(String date, String format) {
        Date parsed = parseDateStrict(date, format);
        return parsed == null ? 0L : parsed.getTime();
    }

    public static long parseDateToMillis(String date, String format) {
        return parseDateToMillisSafe(date, format);
    }

    public static long getTimeInMillis(String date, String format) {
        return parseDateToMillisSafe(date, format);
    }

    /** The date, or null when date is null or does not match format exactly. */
    public static Date parseDateStrict(String date, String format) {
        if (date == null || format == null) return null;
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.getDefault());
        parser.setLenient(false);
        try {
            return parser.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Reformats value from sourceFormat to targetFormat; "" when it does not parse. */
    static String reformat(String value, String sourceFormat, String targetFormat, TimeZone sourceZone, TimeZone targetZone) {
        if (value == null) return "";
        try {
            SimpleDateFormat parser = new SimpleDateFormat(sourceFormat, Locale.getDefault());
            parser.setTimeZone(sourceZone);
            SimpleDateFormat formatter = new SimpleDateFormat(targetFormat, Locale.getDefault());
            formatter.setTimeZone(targetZone);
            return formatter.format(parser.parse(value));
        } catch (ParseException e) {
            return "";
        }
    }

    public static String formatMillisFromString(String date, String sourceFormat, String targetFormat) {
        return reformat(date, sourceFormat, targetFormat, TimeZone.getDefault(), TimeZone.getDefault());
    }

    /**
     * Note the order: the target format comes first. Defaults: from dd/MM/yyyy to dd MMM yyyy.
     */
    public static String reformatDateStrings(String value, String targetFormat, String sourceFormat) {
        return formatMillisFromString(value, sourceFormat == null ? "dd/MM/yyyy" : sourceFormat,
                targetFormat == null ? "dd MMM yyyy" : targetFormat);
    }

    /**
     * A server time (UTC, yyyy-MM-dd HH:mm:ss) in the device's zone and the same format. Null
     * stays null; text that does not parse comes back unchanged.
     */
    public static String utcToLocalDateTime(String utcDate) {
        return convertUtcToLocal(utcDate, SERVER_DATE_TIME);
    }

    public static String convertUtcToLocal(String utcDate, String format) {
        if (utcDate == null) return null;
        String local = reformat(utcDate, format, format, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
        return local.isEmpty() ? utcDate : local;
    }

    /** dd/MM/yyyy picked in a date field as the start of that day: "yyyy-MM-dd 00:00:00". */
    public static String toIsoDateWithTime(String date) {
        String day = formatMillisFromString(date, "dd/MM/yyyy", "yyyy-MM-dd");
        return day.isEmpty() ? null : day + " 00:00:00";
    }

    /** dd/MM/yyyy picked in a date field with the current time: "yyyy-MM-dd HH:mm:ss". */
    public static String toIsoDateWithTimeNow(String date) {
        String day = formatMillisFromString(date, "dd/MM/yyyy", "yyyy-MM-dd");
        return day.isEmpty() ? null : day + " " + formatNow("HH:mm:ss");
    }

    public static String formatFromDate(String date) {
        return toIsoDateWithTime(date);
    }

    public static String formatToDate(String date) {
        return toIsoDateWithTimeNow(date);
    }

    /** Whole days in millis, rounded down. */
    public static int millisToDays(long millis) {
        return (int) (millis / DAY_MILLIS);
    }

    private static long startOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Calendar days from the day of fromMillis to the day of toMillis (negative when earlier). */
    static long calendarDaysBetween(long fromMillis, long toMillis) {
        return Math.round((startOfDay(toMillis) - startOfDay(fromMillis)) / (double) DAY_MILLIS);
    }

    /** Calendar days from today to the day of millis: negative for a past day, 0 for today. */
    public static int daysFromToday(long millis) {
        return (int) calendarDaysBetween(System.currentTimeMillis(), millis);
    }

    /** The number of calendar days between the two dates, in either order; 0 if one doesn't parse. */
    public static long daysBetweenDates(String date1, String date2, String format) {
        Date d1 = parseDateStrict(date1, format), d2 = parseDateStrict(date2, format);
        if (d1 == null || d2 == null) return 0;
        return Math.abs(calendarDaysBetween(d1.getTime(), d2.getTime()));
    }

    public static long getDaysDifference(String date1, String date2, String format) {
        return daysBetweenDates(date1, date2, format);
    }

    /** Calendar days from fromDate to toDate as text ("-1" when toDate is a day earlier); "" if one doesn't parse. */
    public static String daysBetweenStrings(String fromDate, String toDate, String format) {
        Date from = parseDateStrict(fromDate, format), to = parseDateStrict(toDate, format);
        if (from == null || to == null) return "";
        return String.valueOf(calendarDaysBetween(from.getTime(), to.getTime()));
    }

    public static long endOfTodayMillis() {
        return startOfDay(System.currentTimeMillis()) + DAY_MILLIS - 1;
    }

    public static Date lastDayOfMonth(int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    public static Date previousDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    /** SMS inbox selection: the messages of the last 90 days. */
    public static String dateFilterString() {
        return "date > " + (System.currentTimeMillis() - 90 * DAY_MILLIS);
    }

    ///////////////////////////////////////
    ////// Amounts and numbers (half up, as money is rounded)
    ///////////////////////////////////////

    public static BigDecimal roundBigDecimal(BigDecimal value, int places) {
        return value.setScale(places, RoundingMode.HALF_UP);
    }

    public static double roundDouble(double value, int places) {
        return new BigDecimal(String.valueOf(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static float roundFloat(float value, int places) {
        return new BigDecimal(String.valueOf(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    public static double roundOff(double value) {
        return roundDouble(value, 2);
    }

    public static double roundTwoDecimals(double value) {
        return roundDouble(value, 2);
    }

    public static boolean isNumeric(String text) {
        if (text == null) return false;
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The app's rupee entry (alpha code INR, any case) among the currencies; null without one. */
    public static CurrencyModel findInrCurrency(List<CurrencyModel> currencies) {
        if (currencies == null) return null;
        for (CurrencyModel currency : currencies) {
            if ("INR".equalsIgnoreCase(currency.getAlphaCode())) return currency;
        }
        return null;
    }

    /**
     * Checks the expense's currency and wallet against the lists the server last sent (prefs
     * "currency_list" by currency_code and "wallets" by wallet_id) and tells the handler: message
     * what 1, arg1 1 when the currency is known (else 0), arg2 1 when the wallet is known (else 0).
     */
    public static void checkCurrencyAndWallet(TransactionModelNew transaction, Context context, Handler handler) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray currencies = null;
        try {
            currencies = new JSONArray(prefs.getString("currency_list", "[]"));
        } catch (JSONException ignored) {
        }
        boolean currencyFound = listHas(currencies, "currency_code", transaction.getCurrency());
        boolean walletFound = listHas(PrefsUtils.getWallets(context), "wallet_id", transaction.getWallet());
        handler.sendMessage(handler.obtainMessage(1, currencyFound ? 1 : 0, walletFound ? 1 : 0));
    }

    private static boolean listHas(JSONArray list, String key, String value) {
        if (list == null || value == null) return false;
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(jsonStringOrNull(list.optJSONObject(i), key))) return true;
        }
        return false;
    }

    /** The rupee sign. */
    public static String getInrSymbol(Context context) {
        return context.getString(R.string.rupee_symbol);
    }

    /** The symbol of the default currency stored at sign-in (the code itself when it has none). */
    public static String getCurrencySymbol(Context context) {
        String code = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("defaultCurrency", "");
        return code.equalsIgnoreCase("inr") ? getInrSymbol(context) : code;
    }

    ///////////////////////////////////////
    ////// Texts
    ///////////////////////////////////////

    public static boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whole-text match; false for null text or regex. */
    public static boolean matchesRegex(String text, String regex) {
        return text != null && regex != null && Pattern.matches(regex, text);
    }

    public static void sortStrings(List<String> list) {
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
    }

    public static <T extends Comparable<? super T>> void sortList(List<T> list) {
        Collections.sort(list);
    }

    public static String lineSeparator() {
        return "\n";
    }

    /** Between a field's name and its value. */
    public static String getNameValueSeparator() {
        return " : ";
    }

    public static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** The first letters of the first and the last word, upper case: "Asha K Rao" gives "AR". */
    static String initials(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        String[] words = name.trim().split("\\s+");
        String result = words[0].substring(0, 1);
        if (words.length > 1) result += words[words.length - 1].substring(0, 1);
        return result.toUpperCase(Locale.getDefault());
    }

    /** The signed-in user's initials, from first_name and last_name of the stored user info. */
    public static String getUserInitials(Context context) {
        JSONObject user = PrefsUtils.getUserInfo(context);
        return initials(jsonStringOrEmpty(user, "first_name") + " " + jsonStringOrEmpty(user, "last_name"));
    }

    public static String getExceptionStackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }

    /** "key=value" for each extra of the intent, comma separated. */
    public static String intentExtrasToString(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String key : extras.keySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(key).append('=').append(extras.get(key));
        }
        return sb.toString();
    }

    /** Marks a value that is deliberately left unused. */
    public static void doNothing(String tag, String value) {
    }

    ///////////////////////////////////////
    ////// Logging and events
    ///////////////////////////////////////

    public static void logCrashlyticsEvent(int priority, String tag, String message, Context context) {
        Log.println(priority, tag, String.valueOf(message));
        if (context != null) {
            AppLogger.getInstance(context).log(tag + ": " + message,
                    priority >= Log.ERROR ? AppLogger.LogLevel.ERROR : AppLogger.LogLevel.INFO, tag);
        }
    }

    public static void logCrashlyticsException(Throwable e) {
        Log.e("MelrodexUtils", "caught", e);
    }

    public static void logCrashlyticsMessage(String message) {
        Log.i("MelrodexUtils", String.valueOf(message));
    }

    /**
     * Records a user event with its properties, the user and the screen, for the event stream
     * (KinesisSaveRecordIService). With a sync manager the event waits for its next sync.
     */
    public static void sendTrackingEvent(String customerId, Context context, String event, JSONObject properties,
                                         BackgroundSyncManager syncManager) {
        JSONObject record = new JSONObject();
        try {
            record.put("event", event);
            record.put("customerId", customerId);
            record.put("screen", context.getClass().getSimpleName());
            record.put("properties", properties == null ? new JSONObject() : properties);
            SimpleDateFormat utcFormat = new SimpleDateFormat(SERVER_DATE_TIME, Locale.getDefault());
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            record.put("eventTime", utcFormat.format(new Date(System.currentTimeMillis())));
        } catch (JSONException e) {
            return;
        }
        if (syncManager != null) syncManager.add(record);
        else BackgroundSyncManager.send(context, record);
    }

    /** Appends one line to the file, creating it; failures are logged. */
    public static void appendLineToFile(File file, String line) {
        if (file == null) return;
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.w("MelrodexUtils", "appendLineToFile " + file, e);
        }
    }

    /** The folder of the trip logs, created when missing. */
    public static File getLogFolder(Context context) {
        File base = context.getExternalFilesDir(null);
        File folder = new File(base != null ? base : context.getFilesDir(), "MelrodexLogs");
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    /** Adds a timed line to the log of one trip: MelrodexTrip_{tripKey}.txt in the log folder. */
    public static void appendTripLog(Context context, String tripKey, String message) {
        appendLineToFile(new File(getLogFolder(context), "MelrodexTrip_" + tripKey + ".txt"),
                formatMillis(System.currentTimeMillis(), "dd/MM/yyyy hh:mm:ss a") + " " + message);
    }

    ///////////////////////////////////////
    ////// Device, network and files
    ///////////////////////////////////////

    /** The device's ANDROID_ID, or "" when it can't be read. */
    public static String getAndroidIdSafe(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceIdentifier(Context context) {
        return getAndroidIdSafe(context);
    }

    /** "V" and the version name, e.g. "V2.0"; "" when it can't be read. */
    public static String getAppVersion(Context context) {
        try {
            return "V" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** A new, empty file in the app's pictures folder; its callers handle the IOException. */
    public static String createTempImagePath(Context context, String prefix, String suffix) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = context.getCacheDir();
        dir.mkdirs();
        return File.createTempFile(prefix + "_", suffix, dir).getAbsolutePath();
    }

    /** Writes the bitmap as a JPEG; false when it fails. */
    public static boolean saveBitmapToFile(File file, Bitmap bitmap, Context context) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            AppLogger.getInstance(context).log(getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, "saveBitmapToFile");
            return false;
        }
    }

    ///////////////////////////////////////
    ////// Organisation groups (org ids listed in res/values/core.xml)
    ///////////////////////////////////////

    private static boolean isOrgIn(Context context, int groupArray) {
        String orgId = jsonStringOrNull(PrefsUtils.getUserInfo(context), "org_id");
        return orgId != null && Arrays.asList(context.getResources().getStringArray(groupArray)).contains(orgId);
    }

    /** Orgs without money requests and card load requests. */
    public static boolean isOrgInGroupOne(Context context) {
        return isOrgIn(context, R.array.org_group_one);
    }

    /** Orgs without money request, travel and load request tiles. */
    public static boolean isOrgInGroupTwo(Context context) {
        return isOrgIn(context, R.array.org_group_two);
    }

    /** Orgs without travel. */
    public static boolean isOrgInGroupThree(Context context) {
        return isOrgIn(context, R.array.org_group_three);
    }

    /**
     * Whether a user with a card still owes the minimum KYC: full KYC ("kyc_status") is not done
     * (any status but "0", which is done) and the minimum KYC code is not yet a full three-digit
     * code.
     */
    public static boolean isThreeDigitCodeValid(Boolean isCardAssigned, String kycStatus, String minKyc) {
        return Boolean.TRUE.equals(isCardAssigned) && !"0".equals(kycStatus) && (minKyc == null || minKyc.length() <= 2);
    }

    ///////////////////////////////////////
    ////// Views
    ///////////////////////////////////////

    /** The card network's logo: Mastercard for "MASTERCARD" in any case, Visa for any other brand. */
    public static Drawable getCardLogoDrawable(String brand, Context context) {
        return ContextCompat.getDrawable(context, brand != null && brand.equalsIgnoreCase("MASTERCARD")
                ? R.drawable.ic_mastercard_logo : R.drawable.ic_visa_seeklogo);
    }

    public static void showToast(Context context, String message) {
        if (context != null && message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPxByDensity(int dp) {
        return dpToPx(dp);
    }

    public static int dpToPxByXdpi(int dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /** {width, height} of the screen in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** The filter drawer takes 85% of the screen width. */
    public static void setDrawerWidth(ViewGroup drawerLayout, View drawer, Activity activity) {
        if (drawer == null) return;
        ViewGroup.LayoutParams params = drawer.getLayoutParams();
        params.width = (int) (getScreenSize(activity)[0] * 0.85f);
        drawer.setLayoutParams(params);
    }

    public static void fadeIn(View view, long duration) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).start();
    }

    public static void fadeOut(final View view, long duration) {
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    /**
     * Grows the view to full size while it fades in. direction 1 grows it from below, -1 from its
     * centre.
     */
    public static void scaleFadeIn(View view, int direction) {
        view.setAlpha(0f);
        view.setScaleX(0.6f);
        view.setScaleY(0.6f);
        view.setTranslationY(direction > 0 ? view.getHeight() / 4f : 0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(300).start();
    }
}
