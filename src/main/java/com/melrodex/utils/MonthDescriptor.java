/*
 * Value holder for one month: a month number, a year, a Date and a display label, read through
 * getters; toString prints the label, month and year but not the date.
 */
package com.melrodex.utils;

import java.util.Date;

/**
 * Immutable except for the label, which only classes in com.melrodex.utils can change through
 * setLabel.
 */
public class MonthDescriptor {

    private final Date date;

    private final int month;

    private final int year;

    private String label;

    /**
     * Stores the arguments as given, with no range or null checks, and keeps the caller's Date
     * reference rather than a copy.
     */
    public MonthDescriptor(int month, int year, Date date, String label)
    {
        this.month = month;
        this.year = year;
        this.date = date;
        this.label = label;
    }

    public Date getDate()
    {
        return this.date;
    }

    public String getLabel()
    {
        return this.label;
    }

    public int getMonth()
    {
        return this.month;
    }

    public int getYear()
    {
        return this.year;
    }

    void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return "MonthDescriptor{label='" + this.label + '\'' + ", month=" + this.month + ", year=" + this.year + '}';
    }

}
