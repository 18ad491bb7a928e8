package com.syvito.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers in the default time zone and locale. A null date means now.
 */
public class DateHelper
{
    /** Event starts more than this many days ahead are far in the future. */
    private static final int FAR_FUTURE_DAYS = 30;

    public static Date addDays(Date _date, int _days)
    {
        Calendar c = calendar(_date);
        c.add(Calendar.DAY_OF_MONTH, _days);
        return c.getTime();
    }

    /** Compares calendar days: below, at or above 0 as _a is before, on or after _b's day. */
    public static int compareDate(Date _a, Date _b)
    {
        return isoFormatDate(_a).compareTo(isoFormatDate(_b));
    }

    /** The full month name, e.g. "January". */
    public static String formatMonth(Date _date)
    {
        return format("MMMM", _date);
    }

    /** e.g. "Jan". */
    public static String formatMonth3(Date _date)
    {
        return format("MMM", _date);
    }

    /** The full weekday name, e.g. "Monday". */
    public static String formatWeekday(Date _date)
    {
        return format("EEEE", _date);
    }

    /** e.g. "Mon". */
    public static String formatWeekday3(Date _date)
    {
        return format("EEE", _date);
    }

    public static int getDayOfMonth(Date _date)
    {
        return calendar(_date).get(Calendar.DAY_OF_MONTH);
    }

    /** 0-based, as Calendar and DatePickerDialog use it. */
    public static int getMonth(Date _date)
    {
        return calendar(_date).get(Calendar.MONTH);
    }

    public static int getYear(Date _date)
    {
        return calendar(_date).get(Calendar.YEAR);
    }

    /** Whether the ISO date lies more than FAR_FUTURE_DAYS days after today. Empty or unparsable is not. */
    public static boolean isFarFuture(String _isoDate)
    {
        Date d = parseIsoDate(_isoDate, null);
        return d != null && compareDate(d, addDays(null, FAR_FUTURE_DAYS)) > 0;
    }

    /** "yyyy-MM-dd"; null gives today. */
    public static String isoFormatDate(Date _date)
    {
        return format("yyyy-MM-dd", _date);
    }

    /** Midnight of the given day; the month is 0-based. */
    public static Date makeDate(int _year, int _month0, int _day)
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(_year, _month0, _day);
        return c.getTime();
    }

    /** Parses "yyyy-MM-dd" (anything after it is ignored); _otherwise for an empty or unparsable string. */
    public static Date parseIsoDate(String _isoDate, Date _otherwise)
    {
        if (StringHelper.isEmpty(_isoDate)) return _otherwise;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return f.parse(_isoDate);
        } catch (ParseException x) {
            return _otherwise;
        }
    }

    private static Calendar calendar(Date _date)
    {
        Calendar c = Calendar.getInstance();
        if (_date != null) c.setTime(_date);
        return c;
    }

    private static String format(String _pattern, Date _date)
    {
        return new SimpleDateFormat(_pattern).format(_date != null ? _date : new Date());
    }
}
