/*
 * Pairs a column's date text with whether that day is blocked.
 */
package com.obvalin.model.availability;

/**
 * A schedule column label.
 */
public class DateData {
    public String date;
    public boolean isDayBlocked;

    public DateData(String date, boolean isDayBlocked) {
        this.date = date;
        this.isDayBlocked = isDayBlocked;
    }
}
