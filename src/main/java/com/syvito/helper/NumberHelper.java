package com.syvito.helper;

/**
 * Number parsing and distance/time formatting. Distances are in metres.
 */
public class NumberHelper
{
    private static final double METRES_PER_MILE = 1609.344;
    private static final double FEET_PER_METRE = 3.28084;

    /** As formatTransitDistanceImperial; a negative (not computed) distance gives "". */
    public static String distanceAsImperial(double _metres)
    {
        return _metres < 0 ? "" : formatTransitDistanceImperial(_metres);
    }

    /** "350 m" below a kilometre, else "1.2 km". */
    public static String formatTransitDistanceMetric(double _metres)
    {
        if (_metres < 1000) return String.format("%d m", Math.round(_metres));
        return String.format("%.1f km", _metres / 1000);
    }

    /** "500 ft" below a tenth of a mile, else "0.4 mi". */
    public static String formatTransitDistanceImperial(double _metres)
    {
        double miles = _metres / METRES_PER_MILE;
        if (miles < 0.1) return String.format("%d ft", Math.round(_metres * FEET_PER_METRE));
        return String.format("%.1f mi", miles);
    }

    /** Rounded to minutes, at least 1 for any time: "1 min", "5 mins", "1 hour 5 mins", "2 hours". */
    public static String formatTransitTime(int _seconds)
    {
        int minutes = Math.max((_seconds + 30) / 60, _seconds > 0 ? 1 : 0);
        int hours = minutes / 60;
        minutes %= 60;
        String h = hours == 1 ? "1 hour" : hours + " hours";
        String m = minutes == 1 ? "1 min" : minutes + " mins";
        if (hours == 0) return m;
        return minutes == 0 ? h : h + " " + m;
    }

    /** -1 for text that is not an int. */
    public static int parseInt(String _s)
    {
        try {
            return Integer.parseInt(_s);
        } catch (NumberFormatException x) {
            return -1;
        }
    }
}
