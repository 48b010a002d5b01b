/*
 * Checks the static helpers of MelrodexUtils, CommonUtils and AppUtils that read JSON with
 * defaults, convert between server UTC times and local times, count days, round amounts and keep
 * flex labels. The default time zone is forced to a fixed +05:30 zone before each test and
 * restored after it, since every expected time assumes that offset. The flex test also writes
 * shared preferences and clears the static cache before reloading it.
 */
package com.melrodex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.TimeZone;

/** The rules of the shared helpers that parsers, requests and screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MelrodexUtilsTest {

    /**
     * The zone in force before the test, put back afterwards so other tests in the same JVM are
     * not affected.
     */
    private TimeZone savedZone;

    @Before
    public void indiaTime() {
        savedZone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+05:30 with no daylight saving, so each expected time is a fixed five
        // and a half hour shift from UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void jsonFieldsThatMayBeMissingGiveTheirDefaults() throws Exception {
        // Each key covers one case: a JSON null, a number given as text, a boolean given as text,
        // an object given as a JSON string, and an array holding a null.
        JSONObject json = new JSONObject("{\"name\":\"Taxi\",\"gone\":null,\"count\":\"12\",\"amount\":99.5,"
                + "\"editable\":\"false\",\"policy\":\"{\\\"limit\\\":5}\",\"urls\":[\"a\",null,\"b\"]}");

        assertEquals("Taxi", MelrodexUtils.jsonStringOrNull(json, "name"));
        assertNull(MelrodexUtils.jsonStringOrNull(json, "missing"));
        assertNull("JSON null is no text", MelrodexUtils.jsonStringOrNull(json, "gone"));
        assertNull(MelrodexUtils.jsonStringOrNull(null, "name"));
        assertEquals("", MelrodexUtils.jsonStringOrEmpty(json, "gone"));
        // A numeric value comes back as its text.
        assertEquals("99.5", MelrodexUtils.jsonStringOrNull(json, "amount"));

        assertEquals(12, MelrodexUtils.jsonIntOrZero(json, "count"));
        // Text that is not a number gives 0 instead of throwing.
        assertEquals(0, MelrodexUtils.jsonIntOrZero(json, "name"));
        assertEquals(99.5, MelrodexUtils.jsonDoubleOrZero(json, "amount"), 0);

        // A missing key falls back to true.
        assertTrue(MelrodexUtils.jsonBooleanOrTrue(json, "missing"));
        assertFalse("text false is false", MelrodexUtils.jsonBooleanOrTrue(json, "editable"));
        assertFalse(MelrodexUtils.jsonBooleanOrDefault(json, "gone", false));

        // The policy value is a string that holds JSON, and jsonObjectOrNull parses it into an
        // object.
        assertEquals(5, MelrodexUtils.jsonObjectOrNull(json, "policy").getInt("limit"));
        // A key holding text rather than an array gives null.
        assertNull(MelrodexUtils.jsonArrayOrNull(json, "name"));
        // The null element is left out of the list, and a missing key gives an empty list rather
        // than null.
        assertEquals(Arrays.asList("a", "b"), MelrodexUtils.jsonStringList(json, "urls"));
        assertEquals(0, MelrodexUtils.jsonStringList(json, "missing").size());
    }

    @Test
    public void serverTimesAreUtcAndShownInTheDeviceZone() {
        // 18:45 UTC plus 5:30 crosses midnight to 00:15 the next day; unparseable text comes back
        // unchanged and null stays null.
        assertEquals("2024-01-06 00:15:00", MelrodexUtils.utcToLocalDateTime("2024-01-05 18:45:00"));
        assertEquals("not a date", MelrodexUtils.utcToLocalDateTime("not a date"));
        assertNull(MelrodexUtils.utcToLocalDateTime(null));

        long localMidnight = MelrodexUtils.parseDateToMillisSafe("06/01/2024", "dd/MM/yyyy");
        // Local midnight in a +05:30 zone is 18:30 UTC on the day before, which millisStringToUtc
        // prints.
        assertEquals("2024-01-05 18:30:00", CommonUtils.millisStringToUtc(String.valueOf(localMidnight)));
        // Text that is not a count of milliseconds gives null.
        assertNull(CommonUtils.millisStringToUtc("abc"));
        // reformatDateToUtc, and AppUtils.formatDate below, parse a local time and print it in UTC
        // with the same five and a half hour shift.
        assertEquals("2024-01-05 18:30:00", CommonUtils.reformatDateToUtc("2024-01-06 00:00:00", "yyyy-MM-dd HH:mm:ss"));
        assertEquals("the same rule under AppUtils' name", "2024-01-05 18:30:00",
                AppUtils.formatDate("2024-01-06 00:00:00", "yyyy-MM-dd HH:mm:ss"));

        // A month of 13 gives 0 instead of an exception.
        assertEquals(0, MelrodexUtils.parseDateToMillisSafe("2024-13-45", "yyyy-MM-dd"));
        // Zero milliseconds print as the text 0, not as a formatted date.
        assertEquals("0", MelrodexUtils.formatMillis(0, "dd/MM/yyyy"));
    }

    @Test
    public void pickedDatesBecomeDayBoundsAndDayCounts() {
        // A dd/MM/yyyy pick becomes the start of that day in yyyy-MM-dd HH:mm:ss; the Now variant
        // keeps the day but adds the current time, and input in another pattern gives null.
        assertEquals("2024-01-05 00:00:00", MelrodexUtils.toIsoDateWithTime("05/01/2024"));
        assertTrue(MelrodexUtils.toIsoDateWithTimeNow("05/01/2024").startsWith("2024-01-05 "));
        assertNull(MelrodexUtils.toIsoDateWithTime("2024-01-05"));

        // From the 27th of February to the 1st of March is 3 days because that February has 29,
        // and the order of the two dates does not change the count.
        assertEquals(3, MelrodexUtils.daysBetweenDates("2024-03-01", "2024-02-27", "yyyy-MM-dd"));
        assertEquals("either order", 3, MelrodexUtils.daysBetweenDates("2024-02-27", "2024-03-01", "yyyy-MM-dd"));
        // 23:00 and 01:00 the next day are two hours apart but one calendar day apart.
        assertEquals("calendar days, not 24 hours", 1, CommonUtils.getDayDifference(
                "2024-01-05 23:00:00", "2024-01-06 01:00:00", "yyyy-MM-dd HH:mm:ss"));

        assertEquals("1", MelrodexUtils.daysBetweenStrings("2024-01-05 23:00:00", "2024-01-06 01:00:00", "yyyy-MM-dd HH:mm:ss"));
        // daysBetweenStrings keeps the sign, second minus first, so going back two days gives -2,
        // and an empty input gives an empty string.
        assertEquals("-2", MelrodexUtils.daysBetweenStrings("2024-01-05 10:00:00", "2024-01-03 10:00:00", "yyyy-MM-dd HH:mm:ss"));
        assertEquals("", MelrodexUtils.daysBetweenStrings("", "2024-01-03 10:00:00", "yyyy-MM-dd HH:mm:ss"));

        // 24 hours before now falls on the previous calendar day, so daysFromToday gives -1.
        long yesterday = System.currentTimeMillis() - 86400000L;
        assertEquals(-1, MelrodexUtils.daysFromToday(yesterday));

        // With both formats null, a day/month/year text with a one-digit month still parses and
        // prints as dd MMM yyyy; the second call passes the target pattern before the source
        // pattern.
        assertEquals("target format first", "05 Jan 2024", MelrodexUtils.reformatDateStrings("05/1/2024", null, null));
        assertEquals("05, Jan 2024", MelrodexUtils.reformatDateStrings("05 01 2024", "dd, MMM yyyy", "dd MM yyyy"));
    }

    @Test
    public void amountsRoundHalfUpAndPrintWithoutGrouping() {
        // A tie rounds up: 2.345 becomes 2.35.
        assertEquals(new BigDecimal("2.35"), MelrodexUtils.roundBigDecimal(new BigDecimal("2.345"), 2));
        // 1.005 is expected to round to 1.01 even though its nearest double lies slightly below
        // 1.005.
        assertEquals(1.01, MelrodexUtils.roundDouble(1.005, 2), 0);
        // roundOff rounds to two places, so 10.125 gives 10.13.
        assertEquals(10.13, MelrodexUtils.roundOff(10.125), 0);
        assertEquals(33.33f, MelrodexUtils.roundFloat(100f / 3, 2), 0);

        // A whole number prints without a trailing .0, and a value above a million prints with no
        // thousands separators.
        assertEquals("25000", CommonUtils.formatNumberNoGrouping(25000.0));
        assertEquals("1234567.5", CommonUtils.formatNumberNoGrouping(1234567.5));
        // A comma decimal separator is turned into a point.
        assertEquals("12.35", AppUtils.normalizeDecimalSeparator("12,35", null));

        // Surrounding spaces are accepted; letters and null are not.
        assertTrue(MelrodexUtils.isNumeric(" 12.5 "));
        assertFalse(MelrodexUtils.isNumeric("12a"));
        assertFalse(MelrodexUtils.isNumeric(null));
    }

    @Test
    public void flexLabelsHoldAfterARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        JSONArray flex = new JSONArray("[{\"id\":\"121\",\"text\":\"Proxy\",\"hidden\":false},"
                + "{\"id\":\"107\",\"hidden\":true}]");

        // The labels are saved to the preferences file, the static cache is cleared, and
        // loadFlexJson rebuilds it from the preferences, as after a restart.
        CommonUtils.saveFlexJson(prefs, flex);
        MelrodexUtils.flexItems = null;
        MelrodexUtils.loadFlexJson(context);

        // An entry that has text replaces the fallback, read here through AppUtils.
        assertEquals("Proxy", AppUtils.getFlexText("121", "Delegation"));
        assertEquals("no text set keeps the app's own", "Cards", MelrodexUtils.getFlexText("107", "Cards"));
        assertTrue(MelrodexUtils.isFlexHidden("107"));
        assertFalse(MelrodexUtils.isFlexHidden("121"));
        // An id with no entry is not hidden.
        assertFalse(MelrodexUtils.isFlexHidden("999"));
    }
}
