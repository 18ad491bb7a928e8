package com.syvito.common;

import com.syvito.helper.DateHelper;
import com.syvito.helper.StringHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Logic shared by the Location implementations, plus sorting of location lists. The sorts work
 * in place.
 */
public class LocationHelper {

    // comparators

    /** By distance to the user; uncomputed (negative) distances come first. */
    public static class DistanceComparator implements Comparator<Location> {
        public int compare(Location _l, Location _r) {
            return Double.compare(_l.getDistanceToUser(), _r.getDistanceToUser());
        }
    }

    /** By distance to the location set through updateDistanceLocation. */
    public static class DistanceToLocationComparator implements Comparator<Location> {
        public int compare(Location _l, Location _r) {
            return Double.compare(_l.getDistanceToLocation(), _r.getDistanceToLocation());
        }
    }

    /** By title, ignoring case. */
    public static class TitleComparator implements Comparator<Location> {
        public int compare(Location _l, Location _r) {
            return StringHelper.compareToIgnoreCase(_l.getTitle(), _r.getTitle());
        }
    }

    /** By event start, as ISO strings. */
    public static class StartComparator implements Comparator<Location> {
        public int compare(Location _l, Location _r) {
            return StringHelper.compareTo(_l.getEventStart(), _r.getEventStart());
        }
    }

    // properties

    public static boolean isLType(Location _l, String _ltype) {
        return StringHelper.isSame(_l.ltype(), _ltype);
    }

    public static String getAddressShort(Location _l) {
        return _l.getStreetAddress();
    }

    /** The non-empty address parts, from street to postal code, joined by _separator. */
    public static String getAddressLong(Location _l, String _separator) {
        return StringHelper.join(new String[] { _l.getStreetAddress(), _l.getExtendedAddress(), _l.getLocality(), _l.getRegionState(), _l.getPostalCode() }, _separator);
    }

    public static String getAddressLong(Location _l) {
        return getAddressLong(_l, ", ");
    }

    public static String getNeighbourhood(Location _l) {
        return _l.getString("neighbourhood", "");
    }

    public static String getNeighbourhoodOrLocality(Location _l) {
        String neighbourhood = _l.getNeighbourhood();
        return StringHelper.isEmpty(neighbourhood) ? _l.getLocality() : neighbourhood;
    }

    /** An event whose end is before today; an event ending today has not expired. */
    public static boolean isExpired(Location _l) {
        String end = _l.getEventEnd();
        return !StringHelper.isEmpty(end) && StringHelper.compareTo(end, DateHelper.isoFormatDate(null)) < 0;
    }

    /**
     * Whether the day of _date lies between the event's start and end, both included. A missing
     * bound is open, so a location that is no event is always in range.
     */
    public static boolean isInDateRange(Location _l, Date _date) {
        String day = DateHelper.isoFormatDate(_date);
        String start = _l.getEventStart();
        String end = _l.getEventEnd();
        return (StringHelper.isEmpty(start) || StringHelper.compareTo(start, day) <= 0)
            && (StringHelper.isEmpty(end) || StringHelper.compareTo(day, end) <= 0);
    }

    /** Whether the title or the summary contains _text, which the caller has lowercased. */
    public static boolean isMatch(Location _l, String _text) {
        return StringHelper.unnulled(_l.getTitle()).toLowerCase().contains(_text)
            || StringHelper.unnulled(_l.getSummary()).toLowerCase().contains(_text);
    }

    /**
     * The top-level theme of the location, as registered with ThemeManager (callers compare
     * references). That is its first theme without a supertheme, preferring non-region themes,
     * else the supertheme of its first theme. Null when there is none.
     */
    public static Theme majorTheme(Location _l) {
        List<Theme> themes = _l.getThemes();
        for (int pass = 0; pass < 2; pass++) {
            for (Theme t : themes) {
                if (t != null && !t.hasSupertheme() && (pass == 1 || !t.isRegion()))
                    return t;
            }
        }
        for (Theme t : themes) {
            if (t != null)
                return ThemeManager.instance.getThemeByGUID(t.getString("supertheme", ""));
        }
        return null;
    }

    // lists

    public static void updateDistanceUser(List<Location> _ls) {
        for (Location l : _ls)
            l.updateDistanceUser();
    }

    /** By distance to the user, then by title. */
    public static void sortByDistanceTitle(List<Location> _ls) {
        // Collections.sort is stable, so the title order stays among equal distances.
        Collections.sort(_ls, new TitleComparator());
        Collections.sort(_ls, new DistanceComparator());
    }

    /** By distance to the location set through updateDistanceLocation, then by title. */
    public static void sortByDistanceToLocationTitle(List<Location> _ls) {
        Collections.sort(_ls, new TitleComparator());
        Collections.sort(_ls, new DistanceToLocationComparator());
    }

    public static void sortTitle(List<Location> _ls) {
        Collections.sort(_ls, new TitleComparator());
    }
}
