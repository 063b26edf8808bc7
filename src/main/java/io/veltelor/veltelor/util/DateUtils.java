/*
 * Turns timestamps in a fixed ISO pattern (milliseconds and a literal Z) into short texts: time
 * left until a date, time since a date, clock-style durations and day-month-year dates.
 * getNotificationTimestamp builds on getElapsedMinutes, and both duration formatters share
 * padTwoDigits. Each method creates its own SimpleDateFormat, so no formatter is shared between
 * calls. Parse failures are logged and turned into a fallback return value.
 */
package io.veltelor.veltelor.util;

import android.content.Context;
import android.util.Log;

import io.veltelor.veltelor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Returns the time remaining until isoDate as "N day(s)", "N week(s)", "N month(s)" or "N
     * year(s)", or "N/A" if anything throws.
     */
    public static String describeRelativeDate(String isoDate) {
        // The timestamp is read as UTC, as in getElapsedMillis.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar expireDate = new GregorianCalendar();
        Calendar now = new GregorianCalendar();
        try {
            expireDate.setTime(sdf.parse(isoDate));
            now.setTime(new Date());
            // The millisecond gap is divided by 86,400,000 with the fraction truncated, and then
            // one is added; a date 9.5 days ahead gives 9 + 1 = 10, and one 1.5 days past gives -1
            // + 1 = 0.
            int daysBetween = (int) ((expireDate.getTime().getTime() - now.getTime().getTime()) / (86400 * 1000)) + 1;
            if (daysBetween > 6) {
                // Integer division happens before Math.round, so every unit is floored: 10 days
                // gives 1 week, and 29 days gives 4 weeks.
                int weeks = Math.round(daysBetween / 7);
                if (weeks == 1) {
                    return weeks + " week";
                } else if (weeks > 4) {
                    // Months are reached only from 35 days (5 weeks) up, so 35 to 61 days read "1
                    // month" while 31 to 34 days still read "4 weeks".
                    int months = Math.round(daysBetween / 31);
                    if (months == 1) {
                        return months + " month";
                    } else if (months > 11) {
                        // Years start at 372 days (12 months of 31 days), and 372 to 729 days read
                        // "1 year".
                        int years = Math.round(daysBetween / 365);
                        if (years == 1) {
                            return years + " year";
                        } else {
                            return years + " years";
                        }
                    } else {
                        return months + " months";
                    }
                } else {
                    return weeks + " weeks";
                }

            } else {
                if (daysBetween == 1) {
                    return daysBetween + " day";
                } else {
                    return daysBetween + " days";
                }

            }
        } catch (Throwable th) {
            Log.e("ERROR_LOG", th.getMessage());
        }
        return "N/A";
    }

    /**
     * Returns now minus the parsed UTC instant in milliseconds, which is positive for past
     * timestamps; any failure returns 0, which a caller cannot tell apart from a timestamp equal
     * to now.
     */
    public static long getElapsedMillis(String isoDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar startCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        Calendar endCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        try {
            startCalendar.setTime(dateFormat.parse(isoDate));
            endCalendar.setTime(new Date());

            return endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();

        } catch (Throwable th) {
            Log.e("ERROR_LOG", th.getMessage());
        }

        return 0;

    }

    /**
     * Gives the same difference as getElapsedMillis truncated to whole minutes (119,999 ms gives
     * 1), but only ParseException is caught here, so other exceptions reach the caller.
     */
    public static long getElapsedMinutes(String isoDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar startCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        Calendar endCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        try {
            startCalendar.setTime(dateFormat.parse(isoDate));
            endCalendar.setTime(new Date());

            long diffMillis = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();

            return diffMillis / 60000;

        } catch (java.text.ParseException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Each unit is taken modulo the next one, so whole days are dropped: 90,061,000 ms is 25 h 1
     * min 1 s and prints "01 : 01 : 01".
     */
    public static String formatDuration(long milliseconds) {
        int seconds = (int) (milliseconds / 1000) % 60;
        long minutes = (milliseconds / (1000 * 60)) % 60;
        long hours = (milliseconds / (1000 * 60 * 60)) % 24;
        StringBuilder builder = new StringBuilder();
        builder.append(padTwoDigits(hours));
        builder.append(" : ");
        builder.append(padTwoDigits(minutes));
        builder.append(" : ");
        builder.append(padTwoDigits(seconds));

        return builder.toString();
    }

    /**
     * Uses the same split without hours, so anything over an hour wraps: 3,725,000 ms (1 h 2 min 5
     * s) prints "02 : 05".
     */
    public static String formatMinutesSeconds (long milliseconds) {
        int seconds = (int) (milliseconds / 1000) % 60;
        long minutes = (milliseconds / (1000 * 60)) % 60;

        return padTwoDigits(minutes) + " : " + padTwoDigits(seconds);


    }


    /**
     * Values 0 to 9 get a leading zero ("7" becomes "07"); values with two or more digits are
     * returned unchanged.
     */
    private static String padTwoDigits(long number) {
        if (number == 0) {
            return "00";
        }
        if ((number / 10) == 0) {
            return "0" + String.valueOf(number);
        }
        return String.valueOf(number);

    }

    /**
     * Parses "yyyy-MM-dd", then swaps the same formatter to day, short month name and year; both
     * steps use the default time zone, so the day stays as written. Returns null for null or
     * unparseable input.
     */
    public static String formatShortDate(String todayDate) {
        String formattedDate = null;
        if (todayDate == null) {
            return null;
        }
        SimpleDateFormat dateFormat;
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = dateFormat.parse(todayDate);

            dateFormat.applyPattern("d MMM yyyy");
            formattedDate = dateFormat.format(date);
        } catch (ParseException e) {
            Log.e("ERROR_LOG", "Error parsing date: " + e.toString());
        }

        return formattedDate;
    }

    /**
     * No time zone is set, so parsing and formatting both use the device default and the printed
     * day is the one written in the string; null input is caught as NullPointerException and, like
     * a parse failure, yields null.
     */
    public static String formatIsoDate(String feedCreationTime) {
        String formattedDate = null;
        SimpleDateFormat dateFormat;
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            Date date = dateFormat.parse(feedCreationTime);

            dateFormat.applyPattern("d MMM yyyy");
            formattedDate = dateFormat.format(date);
        } catch (ParseException | NullPointerException e) {
            Log.e("ERROR_LOG", "Error parsing date: " + e.toString());
        }
        return formattedDate;
    }

    /**
     * Thresholds are in minutes: under 5 is "right now", then minutes below 60, hours below 1440,
     * days below 10,080 and weeks below 525,600, otherwise years; 3000 minutes gives 3000 / 1440 =
     * 2 days. A failed parse (which returns 0) and a future timestamp (negative minutes) both show
     * as "right now".
     */
    public static String getNotificationTimestamp(String utcTimestamp, Context context) {
        long minutes = getElapsedMinutes(utcTimestamp);
        String timestamp;
        if (minutes < 5) {
            timestamp = context.getString(R.string.notifications_date_right_now);
        } else if (minutes < 60) {
            timestamp = minutes + " " + context.getString(R.string.notifications_date_minutes_ago);

        } else if (minutes < 1440) {
            int hours = (int) minutes / 60;
            if (hours == 1) {
                timestamp = context.getString(R.string.notifications_date_1_hour_ago);
            } else {
                timestamp = hours + " " + context.getString(R.string.notifications_date_hours_ago);
            }
        } else if (minutes < 10080) {
            int days = (int) minutes / 1440;
            if (days == 1) {
                timestamp = context.getString(R.string.notifications_date_1_day_ago);
            } else {
                timestamp = days + " " + context.getString(R.string.notifications_date_days_ago);
            }
        } else if (minutes < 525600) {
            int weeks = (int) minutes / 10080;
            if (weeks == 1) {
                timestamp = context.getString(R.string.notifications_date_1_week_ago);
            } else {
                timestamp = weeks + " " + context.getString(R.string.notifications_date_weeks_ago);
            }
        } else {
            int years = (int) minutes / 525600;
            if (years == 1) {
                timestamp = context.getString(R.string.notifications_date_1_year_ago);
            } else {
                timestamp = years + " " + context.getString(R.string.notifications_date_years_ago);
            }
        }
        return timestamp;
    }
}
