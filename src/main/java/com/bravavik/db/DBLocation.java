/*
 * A map location or event whose core fields are held in memory (GUID, title, coordinates, event
 * dates, theme GUIDs, flags), while every other attribute is read on demand from the JSON object
 * that DBLocationManager keeps for the same GUID. Bit flags hold the featured, inaccurate and
 * nearby-exclusion markers plus one bit per weekday. Theme objects and the event display strings
 * are built lazily and cached, and scrubMemory clears those caches. Distances hold -1 until an
 * update call computes them. Changing the favorite state triggers LocationManager to persist
 * annotations.
 */
package com.bravavik.db;

import com.syvito.common.AbstractApp;
import com.syvito.common.AbstractDAB;
import com.syvito.common.ItemJSON;
import com.syvito.common.LL;
import com.syvito.common.Location;
import com.syvito.common.LocationHelper;
import com.syvito.common.LocationManager;
import com.syvito.common.Theme;
import com.syvito.common.ThemeManager;
import com.syvito.common.Translations;
import com.syvito.helper.DateHelper;
import com.syvito.helper.LogHelper;
import com.syvito.helper.NumberHelper;
import com.syvito.helper.StringHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DBLocation implements Location
{
    /**
     * Property bits occupy the low values; weekday bits start at 256 so they never overlap them.
     */
    public static final int FLAG_INACCURATE = 1;
    public static final int FLAG_FEATURED = 2;
    public static final int FLAG_IGNORE_IN_NEARBY = 4;
    public static final int FLAG_WEEKDAY_MON = 256;
    public static final int FLAG_WEEKDAY_TUE = 512;
    public static final int FLAG_WEEKDAY_WED = 1024;
    public static final int FLAG_WEEKDAY_THU = 2048;
    public static final int FLAG_WEEKDAY_FRI = 4096;
    public static final int FLAG_WEEKDAY_SAT = 8192;
    public static final int FLAG_WEEKDAY_SUN = 16384;

    /**
     * Maps a Monday-based day number to its bit: 1 gives 256 (MON), 3 gives 256 << 2 = 1024 (WED),
     * 7 gives 256 << 6 = 16384 (SUN).
     */
    public static int FLAG_WEEKDAY(int _day)
    {
        return FLAG_WEEKDAY_MON << (_day - 1);
    }

    public DBLocation(String _guid)
    {
        guid = _guid;
    }

    private String guid;
    protected String ltype = "listing";
    protected String title = "";
    protected float lat = 0.0f;
    protected float lon = 0.0f;
    protected String event_start = null;
    protected String event_end = null;
    protected ArrayList<String> theme_guids = new ArrayList<String>();
    protected String neighbourhood = null;
    protected int flags = 0;

    @Override
    public String toString()
    {
        return "DBLocation<" + getTitle() + ">";
    }

    @Override
    public String getTitle()
    {
        return StringHelper.unnulled(title);
    }

    @Override
    public String getSummary()
    {
        return getString("summary", "");
    }

    String action;

    public String getAction()
    {
        return this.action;
    }

    public void setAction(String _action)
    {
        action = _action;
    }

    /**
     * The five keys below come from in-memory fields; any other key falls through to the JSON
     * record fetched from DBLocationManager.
     */
    @Override
    public String getString(String key, String otherwise)
    {
        if (StringHelper.isSame(key, "guid"))
            return StringHelper.unnulled(guid, otherwise);
        else if (StringHelper.isSame(key, "action"))
            return StringHelper.unnulled(action, otherwise);
        else if (StringHelper.isSame(key, "title"))
            return StringHelper.unnulled(title, otherwise);
        else if (StringHelper.isSame(key, "event_start"))
            return StringHelper.unnulled(event_start, otherwise);
        else if (StringHelper.isSame(key, "event_end"))
            return StringHelper.unnulled(event_end, otherwise);
        return ItemJSON.getString(getD(), key, otherwise);
    }

    @Override
    public int getInt(String key, int otherwise)
    {
        return ItemJSON.getInt(getD(), key, otherwise);
    }

    public boolean getBoolean(String key, boolean otherwise)
    {
        return ItemJSON.getBoolean(getD(), key, otherwise);
    }

    /**
     * Not cached here; every JSON-backed getter repeats this lookup through the manager.
     */
    @Override
    public JSONObject getD()
    {
        return DBLocationManager.instance().getD(guid);
    }

    @Override
    public String getGUID()
    {
        return guid;
    }

    @Override
    public String ltype()
    {
        return ltype;
    }

    @Override
    public LL getLL()
    {
        return new LL(lat, lon);
    }

    @Override
    public String getEventStart()
    {
        return StringHelper.unnulled(event_start);
    }

    @Override
    public String getEventEnd()
    {
        return StringHelper.unnulled(event_end);
    }

    @Override
    public boolean isLType(String _ltype)
    {
        return LocationHelper.isLType(this, _ltype);
    }

    @Override
    public String getAddressShort()
    {
        return LocationHelper.getAddressShort(this);
    }

    @Override
    public String getAddressLong(String _separator)
    {
        return LocationHelper.getAddressLong(this, _separator);
    }

    @Override
    public String getAddressLong()
    {
        return LocationHelper.getAddressLong(this);
    }

    private List<Theme> themes;

    /**
     * Resolved once from theme_guids through ThemeManager and kept until scrubMemory; later
     * changes to theme_guids are not reflected until then. The theme-picking methods below skip
     * null entries.
     */
    @Override
    public List<Theme> getThemes()
    {
        if (themes == null)
        {
            themes = new ArrayList<Theme>();
            for (String theme_guid : theme_guids)
                themes.add(ThemeManager.instance.getThemeByGUID(theme_guid));
        }
        return themes;
    }

    /**
     * Uses the same preference order as getTheme: a non-region theme with a supertheme, then any
     * non-region theme, then the first entry, which may be a region or null.
     */
    public Theme getHintedTheme()
    {
        List<Theme> themes = getThemes();
        if (themes.isEmpty())
            return null;

        for (Theme theme : themes)
        {
            if (theme != null && theme.isRegion())
            {
            }
        }

        // if one of the listings is a non-region with a supertheme, return it
        for (Theme theme : themes)
        {
            if (theme != null && !theme.isRegion() && theme.hasSupertheme())
                return theme;
        }

        // if one of the listings is a non-region, return it
        for (Theme theme : themes)
        {
            if (theme != null && !theme.isRegion())
                return theme;
        }

        // otherwise, return the first theme
        return themes.get(0);
    }

    /**
     * Example: for [region, food without supertheme, pizza with supertheme] this returns pizza;
     * for [region, food] it returns food; for [region] it returns the region.
     */
    @Override
    public Theme getTheme()
    {
        List<Theme> themes = getThemes();
        if (themes.isEmpty())
            return null;

        // if one of the listings is a non-region with a supertheme, return it
        for (Theme theme : themes)
        {
            if (theme != null && !theme.isRegion() && theme.hasSupertheme())
                return theme;
        }

        // if one of the listings is a non-region, return it
        for (Theme theme : themes)
        {
            if (theme != null && !theme.isRegion())
                return theme;
        }

        // otherwise, return the first theme
        return themes.get(0);
    }

    /**
     * Matches by GUID against theme_guids directly, so it does not force the lazy theme resolution
     * in getThemes.
     */
    @Override
    public boolean hasTheme(Theme _theme)
    {
        boolean result = false;

        if (_theme != null)
        {
            String _theme_guid = _theme.getGUID();
            for (String theme_guid : theme_guids)
            {
                if (StringHelper.isSame(_theme_guid, theme_guid))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public String getContent()
    {
        return getString("content", "");
    }

    @Override
    public boolean hasPhotos()
    {
        return getBoolean("nphotos", false);
    }

    @Override
    public String getEMail()
    {
        return getString("email", "");
    }

    @Override
    public String getExtendedAddress()
    {
        return getString("extended_address", "");
    }

    @Override
    public String getLocality()
    {
        return getString("locality", "");
    }

    @Override
    public String getPhone()
    {
        return getString("phone", "");
    }

    @Override
    public String getPostalCode()
    {
        return getString("postal_code", "");
    }

    @Override
    public String getRegionState()
    {
        return getString("region_state", "");
    }

    @Override
    public String getStreetAddress()
    {
        return getString("street_address", "");
    }

    @Override
    public String getNeighbourhood()
    {
        return StringHelper.unnulled(neighbourhood);
    }

    /**
     * Uses the in-memory neighbourhood when one is set, otherwise the locality from the JSON
     * record.
     */
    @Override
    public String getNeighbourhoodOrLocality()
    {
        return StringHelper.unnulled(neighbourhood, getLocality());
    }

    @Override
    public String getURL()
    {
        return getString("url", "");
    }

    @Override
    public String getContentURL()
    {
        return null;
    }

    /**
     * Tries three sources in order: a "photos_url" value from the JSON, then a local file path
     * from the data bundle when the app flag producePhotosInBundle is on, then a remote page URL
     * built from the destination ID and this GUID.
     */
    @Override
    public String getPhotosURL()
    {
        String url = null;
        if (StringHelper.isEmpty(url))
            url = getString("photos_url", null);

        if (StringHelper.isEmpty(url) && AbstractApp.instance.getBoolean("producePhotosInBundle", false))
        {
            String path = AbstractDAB.instance.getPath(getGUID(), "p.html");
            if (path != null)
                url = "file://" + path;
        }
        if (StringHelper.isEmpty(url))
            url = "http://" + AbstractApp.instance.getDestinationID() + ".guide.example/exact-" + getGUID() + "/p.html";
        return url;
    }

    @Override
    public String getBookingURL()
    {
        return getString("booking_url", "");
    }

    @Override
    public String getMenuURL()
    {
        return getString("menu_url", "");
    }

    @Override
    public boolean isFeatured()
    {
        return (flags & FLAG_FEATURED) != 0;
    }

    @Override
    public boolean isInaccurate()
    {
        return (flags & FLAG_INACCURATE) != 0;
    }

    @Override
    public boolean isEvent()
    {
        // Either bound is enough to make this an event, so an item with only an end date counts.
        return !StringHelper.isEmpty(getEventStart()) || !StringHelper.isEmpty(getEventEnd());
    }

    @Override
    public boolean isIgnoreInNearby()
    {
        return (flags & FLAG_IGNORE_IN_NEARBY) != 0;
    }

    private String eventStartFormatted;
    private String eventInfo;

    @Override
    public String getEventStartFormatted()
    {
        buildEvent();
        return this.eventStartFormatted;
    }

    @Override
    public String getEventInfo()
    {
        buildEvent();
        return this.eventInfo;
    }

    /**
     * eventStartFormatted doubles as the "already built" marker: a non-event gets empty strings
     * for both values so the work is not repeated, and scrubMemory resets it to force a rebuild.
     */
    private void buildEvent()
    {
        if (this.eventStartFormatted == null)
        {
            if (!isEvent())
            {
                eventStartFormatted = "";
                eventInfo = "";
            }
            else
            {
                String eventStart = getEventStart();
                boolean eventStartToday = false;
                // An empty start, or one on or before AbstractDAB.instance.today (compared as ISO
                // strings), is shown as TODAY; a later start is shown as its raw string.
                if (StringHelper.isEmpty(eventStart))
                {
                    eventStartFormatted = Translations.TODAY;
                    eventStartToday = true;
                }
                else if (StringHelper.compareTo(eventStart, AbstractDAB.instance.today) <= 0)
                {
                    eventStartFormatted = Translations.TODAY;
                    eventStartToday = true;
                }
                else
                    eventStartFormatted = eventStart;

                Calendar eventStartCalendar = null;
                Calendar eventEndCalendar;

                try
                {
                    Date eventStartDate = DateHelper.parseIsoDate(getEventStart(), null);
                    if (eventStartDate != null)
                    {
                        eventStartCalendar = Calendar.getInstance();
                        eventStartCalendar.setTime(eventStartDate);
                    }

                    eventEndCalendar = null;
                    Date eventEndDate = DateHelper.parseIsoDate(getEventEnd(), null);
                    if (eventEndDate != null)
                    {
                        eventEndCalendar = Calendar.getInstance();
                        eventEndCalendar.setTime(eventEndDate);
                    }

                    // When only one date parses, eventInfo is that date followed by " - ", or
                    // TODAY for a start shown as today; when neither parses, eventInfo keeps its
                    // previous value, which is null on a first build.
                    if (eventStartCalendar == null || eventEndCalendar == null)
                    {
                        if (eventStartCalendar != null)
                        {
                            if (eventStartToday)
                                this.eventInfo = Translations.TODAY;
                            else
                                this.eventInfo = Translations.months3[0 + eventStartCalendar.get(Calendar.MONTH)] + " " + eventStartCalendar.get(Calendar.DATE) + ", " + eventStartCalendar.get(Calendar.YEAR) + " - ";
                        }
                        else if (eventEndCalendar != null)
                        {
                            this.eventInfo = Translations.months3[0 + eventEndCalendar.get(Calendar.MONTH)] + " " + eventEndCalendar.get(Calendar.DATE) + ", " + eventEndCalendar.get(Calendar.YEAR) + " - ";
                        }
                    }
                    else if (eventStartCalendar.get(Calendar.YEAR) == eventEndCalendar.get(Calendar.YEAR))
                    {
                        // Calendar.MONTH is zero-based, so it indexes months3 directly. For a
                        // start on day 3 and an end on day 9 of the same month and year, this
                        // gives "<month> 3 - 9, <year>".
                        if (eventStartCalendar.get(Calendar.MONTH) == eventEndCalendar.get(Calendar.MONTH))
                        {
                            if (eventStartCalendar.get(Calendar.DATE) == eventEndCalendar.get(Calendar.DATE))
                            {
                                if (eventStartToday)
                                    this.eventInfo = Translations.TODAY;
                                else
                                    this.eventInfo = Translations.months3[0 + eventStartCalendar.get(Calendar.MONTH)] + " " + eventStartCalendar.get(Calendar.DATE) + ", " + eventStartCalendar.get(Calendar.YEAR);
                            }
                            else
                            {
                                if (eventStartToday)
                                    this.eventInfo = Translations.TODAY + " - " + Translations.months3[0 + eventStartCalendar.get(Calendar.MONTH)] + " " + eventEndCalendar.get(Calendar.DATE) + ", " + eventStartCalendar.get(Calendar.YEAR);
                                else
                                    this.eventInfo = Translations.months3[0 + eventStartCalendar.get(Calendar.MONTH)] + " " + eventStartCalendar.get(Calendar.DATE) + " - " + eventEndCalendar.get(Calendar.DATE) + ", " + eventStartCalendar.get(Calendar.YEAR);
                            }
                        }
                        else
                        {
                            // Different months in the same year print both months but only one
                            // year, for example "<m1> 3 - <m2> 9, <year>"; a start shown as today
                            // is replaced by TODAY.
                            if (eventStartToday)
                                this.eventInfo = Translations.TODAY + " - "
                                        + Translations.months3[0 + eventEndCalendar.get(Calendar.MONTH)] + " " + eventEndCalendar.get(Calendar.DATE) + ", " + eventStartCalendar.get(Calendar.YEAR);
                            else
                                this.eventInfo = Translations.months3[0 + eventStartCalendar.get(Calendar.MONTH)] + " " + eventStartCalendar.get(Calendar.DATE) + " - "
                                        + Translations.months3[0
                                                + eventEndCalendar.get(Calendar.MONTH)] + " " + eventEndCalendar.get(Calendar.DATE) + ", " + eventStartCalendar
                                                .get(Calendar.YEAR);
                        }
                    }
                    else
                    {
                        if (eventStartCalendar != null)
                            LogHelper.debug(false, this, "eventStartCalendar", "month=", eventStartCalendar.get(Calendar.MONTH), "when=", eventStartDate);
                        if (eventEndCalendar != null)
                            LogHelper.debug(false, this, "eventEndCalendar", "month=", eventEndCalendar.get(Calendar.MONTH), "when=", eventEndDate);
                        // Different years print the full start and end dates, each with its own
                        // year.
                        if (eventStartToday)
                            this.eventInfo = (Translations.TODAY + " - ") + (Translations.months3[0 + eventEndCalendar.get(Calendar.MONTH)] + " " + eventEndCalendar.get(Calendar.DATE) + ", " + eventEndCalendar.get(Calendar.YEAR));
                        else
                            this.eventInfo = Translations.months3[0 + eventStartCalendar.get(Calendar.MONTH)] + " " + eventStartCalendar.get(Calendar.DATE) + ", " + eventStartCalendar.get(Calendar.YEAR) + " - "
                                    + (Translations.months3[0 + eventEndCalendar.get(Calendar.MONTH)] + " " + eventEndCalendar.get(Calendar.DATE) + ", " + eventEndCalendar.get(Calendar.YEAR));
                    }
                }
                catch (ArrayIndexOutOfBoundsException x)
                {
                    // can generate an ArrayIndexOutOfBoundsException from Translations above
                    LogHelper.error(this, "unexpected exception formatting event: " + this, x);
                    this.eventInfo = "EXCEPTION";
                }
            }
        }
    }

    @Override
    public boolean isFarFuture()
    {
        return DateHelper.isFarFuture(getEventStart());
    }

    @Override
    public boolean isExpired()
    {
        return LocationHelper.isExpired(this);
    }

    /**
     * Expects a Monday-based day from 1 to 7, matching the weekday constants.
     */
    @Override
    public boolean isEventOnDay(int _isoday)
    {
        return (flags & FLAG_WEEKDAY(_isoday)) != 0;
    }

    /**
     * Lists the set weekday numbers in ascending order as a string; flags with MON and WED set
     * give "13", and no weekday bits give "".
     */
    @Override
    public String getEventDays()
    {
        String result = "";
        for (int di = 1; di <= 7; di++)
        {
            if ((flags & FLAG_WEEKDAY(di)) != 0)
                result += di;
        }
        return result;
    }

    /**
     * -1 marks "not yet computed"; the has* checks turn true only after the matching update call
     * stores a distance of zero or more.
     */
    public double distanceToUser = -1.0f;
    public double distanceToLocation = -1.0f;

    @Override
    public boolean hasDistanceToUser()
    {
        return this.distanceToUser >= 0.0f;
    }

    @Override
    public double getDistanceToUser()
    {
        return this.distanceToUser;
    }

    @Override
    public void updateDistanceUser()
    {
        distanceToUser = LL.computeDistanceBetween(getLL(), LL.getUserLocation());
    }

    @Override
    public boolean hasDistanceToLocation()
    {
        return this.distanceToLocation >= 0.0f;
    }

    @Override
    public double getDistanceToLocation()
    {
        return this.distanceToLocation;
    }

    @Override
    public void updateDistanceLocation(Location _other)
    {
        distanceToLocation = LL.computeDistanceBetween(getLL(), _other.getLL());
    }

    @Override
    public String getDistanceToLocationAsString()
    {
        return NumberHelper.distanceAsImperial(distanceToLocation);
    }

    @Override
    public String getDistance()
    {
        return NumberHelper.distanceAsImperial(distanceToUser);
    }

    @Override
    public Object getIconBitmap()
    {
        return null;
    }

    private boolean isFavorite;

    /**
     * Persists only on an actual change, so repeating the same value does not trigger a save.
     */
    @Override
    public void setFavorite(boolean _isFavorite)
    {
        if (_isFavorite != this.isFavorite)
        {
            this.isFavorite = _isFavorite;
            LocationManager.instance.persistAnnotations();
        }
    }

    @Override
    public boolean isFavorite()
    {
        return this.isFavorite;
    }

    /**
     * Clears the list in place before dropping it, so callers still holding the list from
     * getThemes see it empty; the next getThemes call resolves the themes again.
     */
    @Override
    public void scrubMemory()
    {
        eventStartFormatted = null;

        if (themes != null)
        {
            LogHelper.debug(false, this, "scrubMemory", "this=", this);
            themes.clear();
            themes = null;
        }
    }
}
