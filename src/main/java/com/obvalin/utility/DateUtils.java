package com.obvalin.utility;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and formatting. Server and internal date-times use {@link #SERVER_FORMAT} with
 * Latin digits (Locale.US); texts for the user use the locale passed in.
 */
public final class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static DateUtils instance;

    private DateUtils() {
    }

    public static synchronized DateUtils getInstance() {
        if (instance == null) instance = new DateUtils();
        return instance;
    }

    /**
     * The current local date-time in {@link #SERVER_FORMAT}.
     */
    public String getTodaysDate() {
        return getFormattedDate(new Date(), SERVER_FORMAT);
    }

    /**
     * Reads a UTC date-time in {@link #SERVER_FORMAT} and shifts it to the zone that is
     * offsetMinutes ahead of UTC: the result, formatted in the device zone, shows that zone's
     * wall-clock time. An unreadable value gives the current time.
     */
    public Date convertTimeIntoTimezone(String dateTime, int offsetMinutes, Context context) {
        SimpleDateFormat utcFormat = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date utcDate = parse(utcFormat, dateTime);
        if (utcDate == null) return new Date();
        long wallClock = utcDate.getTime() + offsetMinutes * 60000L;
        return new Date(wallClock - TimeZone.getDefault().getOffset(wallClock));
    }

    public String getFormattedDate(Date date, String format, Locale locale) {
        return new SimpleDateFormat(format, locale).format(date);
    }

    public String getFormattedDate(Date date, String format) {
        return getFormattedDate(date, format, Locale.US);
    }

    /**
     * Rewrites a date from one pattern to another; a null source gives "", an unreadable one is
     * returned as it is.
     */
    public String parseDateAs(String source, String sourceFormat, String targetFormat, Locale locale) {
        if (source == null) return "";
        Date date = parse(new SimpleDateFormat(sourceFormat, Locale.US), source);
        return date == null ? source : getFormattedDate(date, targetFormat, locale);
    }

    /**
     * Reads a local date-time in {@link #SERVER_FORMAT}; an unreadable value gives the current time.
     */
    public Date getDate(String dateTime, Context context) {
        Date date = parse(new SimpleDateFormat(SERVER_FORMAT, Locale.US), dateTime);
        return date == null ? new Date() : date;
    }

    /**
     * For example 13, 0 gives "1:00 PM" (in the default locale's wording).
     */
    public String getTimeIn12Hours(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        return getFormattedDate(calendar.getTime(), "h:mm a", Locale.getDefault());
    }

    private static Date parse(SimpleDateFormat format, String value) {
        if (value == null) return null;
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
