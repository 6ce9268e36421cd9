/*
 * Shifts times between a server zone (a constant 3-hour offset, and "Europe/Moscow" for
 * formatting) and the device zone, and counts whole years and calendar days between dates. Dates
 * and milliseconds are cut to seconds and passed to getNormalizedSeconds. getServerTimestamp
 * applies the reverse shift to the current time.
 */
package com.zaltaria.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime {

    private static final TimeZone SERVER_TIMEZONE = TimeZone.getTimeZone("Europe/Moscow");
    public static final int SERVER_TIMEZONE_OFFSET_SECONDS = 3 * 60 * 60;

    public static Date getNormalizedDate(Date date) {
        return new Date(getNormalizedMilliseconds(date.getTime()));
    }

    public static long getNormalizedMilliseconds(long milliseconds) {
        // Integer division drops the sub-second part, so 1500 ms comes back as 1000.
        return getNormalizedSeconds(milliseconds / 1000) * 1000;
    }

    /**
     * Converts server-local seconds to device-local seconds, with the device's offset at that
     * moment. On a device at UTC+1, 10800 becomes 10800 - 10800 + 3600 = 3600.
     */
    public static long getNormalizedSeconds(long seconds) {
        return seconds - SERVER_TIMEZONE_OFFSET_SECONDS + TimeZone.getDefault().getOffset((seconds - SERVER_TIMEZONE_OFFSET_SECONDS) * 1000) / 1000;
    }

    public static long getServerTimestamp() {
        // Applies the reverse of getNormalizedSeconds to the current time: on a UTC+1 device this
        // gives now - 3600 + 10800, which is now plus 7200 seconds.
        return System.currentTimeMillis() / 1000 - getTimeZoneOffset() + SERVER_TIMEZONE_OFFSET_SECONDS;
    }

    public static String formatSecondsTimeOnly(long seconds) {
        return getFormatter("HH:mm").format(new Date(seconds * 1000));
    }

    private static SimpleDateFormat getFormatter(String pattern) {
        // Builds a new formatter on each call and sets it to the server zone, so the output does
        // not follow the device zone.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        formatter.setTimeZone(SERVER_TIMEZONE);

        return formatter;
    }

    public static int getDiffYears(Date from, Date to) {
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(from);
        // Moving from back one day makes the anniversary itself count. From 10 March 2000 becomes
        // 9 March, so to 10 March 2001 gives 1 and 9 March 2001 gives 0.
        fromCal.add(Calendar.DAY_OF_MONTH, -1);
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(to);

        int diff = toCal.get(Calendar.YEAR) - fromCal.get(Calendar.YEAR);
        // Month and day, not the day of the year, which a leap day shifts by one after February.
        if (toCal.get(Calendar.MONTH) < fromCal.get(Calendar.MONTH)
                || toCal.get(Calendar.MONTH) == fromCal.get(Calendar.MONTH) && toCal.get(Calendar.DAY_OF_MONTH) <= fromCal.get(Calendar.DAY_OF_MONTH)) {
            diff--;
        }

        return diff;
    }

    /**
     * Counts calendar days. The result is negative when to is earlier.
     */
    public static int getDiffDays(Date from, Date to) {
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(from);
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(to);

        if (fromCal.get(Calendar.YEAR) == toCal.get(Calendar.YEAR)) {
            return toCal.get(Calendar.DAY_OF_YEAR) - fromCal.get(Calendar.DAY_OF_YEAR);
        } else if (toCal.get(Calendar.YEAR) < fromCal.get(Calendar.YEAR)) {
            return -getDiffDays(to, from);
        } else {
            // Adds the rest of from's year to the days into to's year, then each full year between
            // adds 365 or 366. For 30 Dec 2023 to 2 Jan 2025: 1 + 2 + 366 = 369.
            int days = (fromCal.getActualMaximum(Calendar.DAY_OF_YEAR) - fromCal.get(Calendar.DAY_OF_YEAR)) + toCal.get(Calendar.DAY_OF_YEAR);
            Calendar date = Calendar.getInstance();
            for (int year = fromCal.get(Calendar.YEAR) + 1; year < toCal.get(Calendar.YEAR); year++) {
                date.clear();
                date.set(year, Calendar.JANUARY, 1);
                days += date.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            return days;
        }
    }

    public static int getTimeZoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(timeZone);
        int offset = timeZone.getOffset(cal.getTimeInMillis());

        return offset / 1000;
    }
}
