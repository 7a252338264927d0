/*
 * Formats dates, times, day counts and durations as display strings, and compares dates by
 * calendar day, month or weekday. The Context overloads follow the device's date and time settings
 * and read labels from string resources. The overloads without a Context use the JVM default
 * locale. Every comparison and every start-of-day or start-of-month helper builds a fresh Calendar
 * per call, in the given time zone or else the default one, so no state is shared between calls.
 */
package com.dralenia.android.tasystem.activity.component;

import android.content.Context;
import android.text.format.DateUtils;

import com.dralenia.android.tasystem.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {
    /**
     * Shows month and day without the year, in the order and words of the device locale; date must
     * not be null because its time is read directly.
     */
    public static String getMonthDayString(Context context, Date date) {
        final int flag = DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE;
        return DateUtils.formatDateTime(context, date.getTime(), flag);
    }

    public static String getDateString(Date date) {
        if (date == null)
            return null;
        // Uses the default locale's short style, not the user's date format setting that the
        // Context overload below applies.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    public static String getDateString(Context context, Date date) {
        if (date == null)
            return null;
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    public static String getDateStringWithDOW(Context context, Date date) {
        return getDateStringWithDOW(context, date, true);
    }

    /**
     * When isAddRelativeDay is set and the date falls on the current day in the default time zone,
     * returns the localized today label instead. Otherwise the result has the form "<short date>
     * (<abbreviated weekday>)", with the weekday from pattern "E".
     */
    public static String getDateStringWithDOW(Context context, Date date, boolean isAddRelativeDay) {
        if (date == null)
            return null;

        if (isAddRelativeDay && isToday(date)) {
            return context.getResources().getString(R.string.today);
        } else {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat dayOfWeekFormat = new SimpleDateFormat("E", Locale.getDefault());
            return dateFormat.format(date) + " (" + dayOfWeekFormat.format(date) + ")";
        }
    }

    public static String getYearMonthString(Date date) {
        if (date == null)
            return null;
        // Pattern "y MMMM" puts the year before the full month name.
        return new SimpleDateFormat("y MMMM", Locale.getDefault()).format(date);
    }

    public static String getTimeString(Context context, Date date) {
        if (date == null)
            return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // With a Context the device's 12- or 24-hour preference applies; without one the default
        // locale's short time style is used.
        if (context != null)
            return android.text.format.DateFormat.getTimeFormat(context).format(calendar.getTime());
        else
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
    }

    public static String getTimeString(Date date) {
        return getTimeString(null, date);
    }

    /**
     * Compares by year plus day-of-year in the given calendar's time zone, so two instants at
     * different hours of the same date match; false when either argument is null.
     */
    public static boolean isDayEquals(Date date, Calendar calendar) {
        boolean result = false;

        if (date != null && calendar != null) {
            Calendar dateCalendar = Calendar.getInstance(calendar.getTimeZone());
            dateCalendar.setTime(date);
            result = dateCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && dateCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
        }

        return result;
    }

    public static boolean isDayEquals(Date date, Date another, TimeZone timeZone) {
        boolean result = false;

        // Both instants are read in the same zone, so the answer can depend on it: two instants a
        // few hours apart may share a day in one zone and not in another.
        if (date != null && another != null) {
            Calendar calendar1 = Calendar.getInstance(timeZone);
            calendar1.setTime(date);
            Calendar calendar2 = Calendar.getInstance(timeZone);
            calendar2.setTime(another);
            result = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
        }

        return result;
    }

    public static boolean isMonthEquals(Date date, Date another, TimeZone timeZone) {
        boolean result = false;

        if (date != null && another != null) {
            Calendar calendar1 = Calendar.getInstance(timeZone);
            calendar1.setTime(date);
            Calendar calendar2 = Calendar.getInstance(timeZone);
            calendar2.setTime(another);

            // Month equality also requires the same year, so the same month in two different years
            // gives false.
            result = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        }

        return result;
    }

    public static boolean isToday(Date date) {
        return isDayEquals(date, Calendar.getInstance());
    }

    /**
     * Saturday and Sunday give false and every other day true, judged in the default time zone;
     * date must not be null.
     */
    public static boolean isWeekday(Date date) {
        boolean result = false;

        Calendar dateCalendar = Calendar.getInstance(TimeZone.getDefault());
        dateCalendar.setTime(date);
        switch (dateCalendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SATURDAY:
            case Calendar.SUNDAY:
                result = false;
                break;
            default:
                result = true;
                break;
        }

        return result;
    }

    public static String getDays(double days) {
        return getDays(null, days, false);
    }

    public static String getDays(Context context, double days) {
        return getDays(context, days, false);
    }

    /**
     * Uses the singular unit only when days is at most 1. The decimals come from the value times
     * 1000, truncated: 2.0 gives 2000, divisible by 1000, so "2"; 1.5 gives 1500, divisible by
     * 100, so "1.5"; 1.25 gives 1250, so "1.25". Context is read only when includeUnit is true.
     */
    public static String getDays(Context context, double days, boolean includeUnit) {
        int resId = days > 1 ? R.string.days : R.string.day;

        int temp = (int) (days * 1000);
        int numberOfDecimal = 2;
        if (temp % 1000 == 0)
            numberOfDecimal = 0;
        else if (temp % 100 == 0)
            numberOfDecimal = 1;

        return String.format("%." + numberOfDecimal + "f" + (includeUnit ? " " + context.getResources().getString(resId) : ""), days);
    }

    public static String getDaysSuffix(Context context, double days) {
        // Unlike getDays this compares the absolute value, so -2 takes the plural and 0.5 or -1
        // the singular.
        int resId = Math.abs(days) > 1 ? R.string.days : R.string.day;
        return context.getResources().getString(resId);
    }

    /**
     * Negative input is clamped to zero, and leftover seconds are dropped. For 3725 seconds, hours
     * is 1 and minutes is (3725 % 3600) / 60 = 2, giving "1 <hour> 2 <minutes>". The hour part is
     * left out when zero, but minutes always appear, so 30 seconds yields "0 <minutes>".
     */
    public static String getHoursMinutes(Context context, int seconds) {
        if (seconds < 0)
            seconds = 0;

        final int ONE_HOUR_IN_SEC = 1 * 60 * 60;
        final int ONE_MIN_IN_SEC = 1 * 60;
        int hours = seconds / ONE_HOUR_IN_SEC;
        int minutes = (seconds % ONE_HOUR_IN_SEC) / ONE_MIN_IN_SEC;

        String hoursMinutesString = "";
        if (hours > 0)
            hoursMinutesString = String.valueOf(hours) + " " + (hours == 1 ? context.getString(R.string.hour) : context.getString(R.string.hours)) + " ";
        hoursMinutesString += String.valueOf(minutes) + " " + (minutes == 1 ? context.getString(R.string.minute) : context.getString(R.string.minutes));

        return hoursMinutesString;
    }

    public static int getWeekOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public static String getWeekOfYearString(Context context, Date date) {
        DateFormat weekOfYearFormat = new SimpleDateFormat("w", Locale.getDefault());
        return context.getString(R.string.week) + " " + weekOfYearFormat.format(date);
    }

    /**
     * Returns the start, 00:00:00.000, of the day after startTime in the default time zone, or of
     * the day after now when startTime is null.
     */
    public static Date getTomorrow(Date startTime) {
        if (startTime == null)
            startTime = new Date();

        Calendar tomorrowCalendar = Calendar.getInstance();
        tomorrowCalendar.setTime(startTime);
        tomorrowCalendar.add(Calendar.DATE, 1);
        // Adding the day before resetting the fields lets month and year roll over, so the last
        // day of a year becomes the first of the next.
        tomorrowCalendar.set(tomorrowCalendar.get(Calendar.YEAR), tomorrowCalendar.get(Calendar.MONTH), tomorrowCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // Setting year through second leaves milliseconds as they were, so they are cleared
        // separately.
        tomorrowCalendar.set(Calendar.MILLISECOND, 0);

        return tomorrowCalendar.getTime();
    }

    public static Date getTomorrow() {
        return getTomorrow(null);
    }

    public static Date getNextMonth(Date startTime) {
        Date startTimeOfNextMonth = startTime;
        if (startTimeOfNextMonth == null)
            startTimeOfNextMonth = new Date();

        final int ONE_MONTH = 1;
        Calendar nextMonthCalendar = Calendar.getInstance();
        nextMonthCalendar.setTime(startTimeOfNextMonth);
        nextMonthCalendar.add(Calendar.MONTH, ONE_MONTH);
        // Adding a month can clamp the day, as when the 31st lands on the last day of a shorter
        // month, but the day is then forced to 1, so only year and month carry over.
        nextMonthCalendar.set(nextMonthCalendar.get(Calendar.YEAR), nextMonthCalendar.get(Calendar.MONTH), 1, 0, 0, 0);
        nextMonthCalendar.set(Calendar.MILLISECOND, 0);

        return nextMonthCalendar.getTime();
    }

    public static Date getNextMonth() {
        return getNextMonth(null);
    }
}
