/*
 * Holds a from/to pair of date strings with a storage format and a display format, and renders
 * them for display. Dates stay strings; the visible getters and toString reformat through
 * DateUtils.formatDateString only when both formats are set, otherwise they return the raw
 * strings. It is Parcelable, writing all four strings in field order.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.DateUtils;

public class DateRange implements Parcelable {
    private String fromDate, toDate;
    private String format, visibleFormat;

    public DateRange() {
    }

    /**
     * Reads in the same order writeToParcel writes: fromDate, toDate, format, visibleFormat.
     */
    protected DateRange(Parcel in) {
        fromDate = in.readString();
        toDate = in.readString();
        format = in.readString();
        visibleFormat = in.readString();
    }

    /**
     * Dates start null, so the visible getters return "" until setFromDate or setToDate is called.
     */
    public DateRange(String format, String visibleFormat) {
        this.format = format;
        this.visibleFormat = visibleFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fromDate);
        dest.writeString(toDate);
        dest.writeString(format);
        dest.writeString(visibleFormat);
    }

    public static final Creator<DateRange> CREATOR = new Creator<DateRange>() {
        @Override
        public DateRange createFromParcel(Parcel in) {
            return new DateRange(in);
        }

        @Override
        public DateRange[] newArray(int size) {
            return new DateRange[size];
        }
    };

    public String getFormat() {
        return format;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public String getVisibleFormat() {
        return visibleFormat;
    }

    /**
     * Three cases: a null date gives "", a missing format of either kind gives the raw string, and
     * otherwise the string is parsed with format and printed with visibleFormat. getVisibleToDate
     * does the same for toDate.
     */
    public String getVisibleFromDate() {
        if (fromDate == null)
            return "";
        if (format == null || visibleFormat == null) {
            return fromDate;
        }
        return DateUtils.formatDateString(fromDate, format, visibleFormat);
    }

    public String getVisibleToDate() {
        if (toDate == null) {
            return "";
        }
        if (format == null || visibleFormat == null) {
            return toDate;
        }
        return DateUtils.formatDateString(toDate, format, visibleFormat);
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public void setVisibleFormat(String visibleFormat) {
        this.visibleFormat = visibleFormat;
    }

    @Override
    public String toString() {
        // Both formats are needed to reformat; otherwise the raw values are joined with " to ".
        if (format != null && visibleFormat != null) {
            return DateUtils.formatDateString(fromDate, format, visibleFormat) + " to " + DateUtils.formatDateString(toDate, format, visibleFormat);
        } else {
            return fromDate + " to " + toDate;
        }
    }
}
