package com.melrodex.utils;

import android.util.Log;

import com.melrodex.models.DateRange;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

/**
 * Both formats use the default locale. The result is "" when value is null or does not parse with
 * sourceFormat.
 */
public static String reformatDate(String value, String sourceFormat,String targetFormat) {

    String formattedDate = "";

    if (value != null){
        try{
            SimpleDateFormat parseFormat = new SimpleDateFormat(sourceFormat,Locale.getDefault());

            Date date = parseFormat.parse(value);

            SimpleDateFormat targetDateFormat = new SimpleDateFormat(targetFormat, Locale.getDefault());

            formattedDate =  targetDateFormat.format(date);

        }catch (ParseException e){
            Log.d("DateAndTimeUtil", "Unable to change date format");
        }
    }


    return formattedDate;

}


    /**
     * Formats a date in millis to the specified format
     *
     * @param millis
     * @param format Date format, uses dd/MM/yyyy if none specified
     * @return The formatted date, or "0" if millis is 0
     */
    public static String  formatMillis(long millis,String format) {
        String date = "0";
        if (millis != 0) {
            if (format == null) format = "dd/MM/yyyy";
            // No locale is given, so the default locale and time zone apply.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            date = dateFormat.format(new Date(millis));
        }
        return date;
    }

    /**
     * A parse failure gives 0, which formatMillis turns into "0", so an unparsable date yields "0"
     * rather than an error.
     */
    public static String formatDateString(String date, String sourceFormat,String targetFormat){
        return formatMillis(parseToMillis(date,sourceFormat),targetFormat);
    }

    /**
     * Returns the difference in days between the two millisecond dates
     *
     * @param millis1
     * @param millis2
     */
    public static int daysBetween(long millis1, long millis2) {
        // Positive when millis1 is the later of the two.
        return MelrodexUtils.millisToDays(millis1 - millis2);
    }


    /**
     * Returns 0 on any failure, including a null date or format. That result is indistinguishable
     * from a date parsed to the epoch.
     */
    public static long parseToMillis(String date, String format) {
        long millis = 0;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            Date d = simpleDateFormat.parse(date);
            millis = d.getTime();
        } catch (Exception e) {

        }
        return millis;
    }

    /**
     * Checks if the current time is within the date range limits
     *
     * @param dateRange Date range
     * @param format    Format to be used for parsing dates
     * @return True if yes, false otherwise
     */
    public static boolean isDateInRange(DateRange dateRange, String format) {
        if (dateRange == null) return false;

        return isWithinRange(dateRange.getFromDate(), dateRange.getToDate(), format);
    }

    /**
     * Checks if the current time is within the specified date range
     *
     * @param fromDate From date
     * @param toDate   To date
     * @param format   Date format to be used for parsing
     * @return True if yes, false otherwise
     */
    public static boolean isWithinRange(String fromDate, String toDate, String format) {
        // Both ends are inclusive and both dates must be non-null. Example: a to date parsing to
        // 00:00 gives a limit 86,400,000 ms later, which is 00:00 of the next day and still
        // counts.
        boolean isInRange = false;
        if (fromDate != null && toDate != null) {
            long fromMillis = parseDateToMillisSafe(fromDate, format);
            // Extend toMillis by one day so that the whole to date is included
            long toMillis = MelrodexUtils.parseDateToMillisSafe(toDate, format) + 86400000L;
            long nowMillis = MelrodexUtils.nowMillis();
            // Check if the current time is within the range
            if (fromMillis <= nowMillis && nowMillis <= toMillis) {
                isInRange = true;
            }
        }
        return isInRange;
    }

    private static long parseDateToMillisSafe(String date, String format) {
        return MelrodexUtils.parseDateToMillisSafe(date, format);
    }
}
