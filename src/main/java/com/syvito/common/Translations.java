package com.syvito.common;

/**
 * Display words for dates, in English unless an app replaces them.
 */
public class Translations {
    public static String TODAY = "Today";

    /** Indexed by the 0-based Calendar.MONTH. */
    public static String[] months3 = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
}
