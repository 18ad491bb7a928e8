package com.syvito.common;

import java.util.List;

import org.json.JSONObject;

/**
 * A place or event of the guide. Distances are in metres, and a negative one means not computed.
 */
public interface Location extends AbstractItem {
    int getInt(String _key, int _otherwise);

    JSONObject getD();

    String ltype();

    boolean isLType(String _ltype);

    // addresses

    String getAddressShort();

    String getAddressLong(String _separator);

    String getAddressLong();

    String getEMail();

    String getExtendedAddress();

    String getLocality();

    String getPhone();

    String getPostalCode();

    String getRegionState();

    String getStreetAddress();

    String getNeighbourhood();

    String getNeighbourhoodOrLocality();

    // themes

    List<Theme> getThemes();

    Theme getTheme();

    boolean hasTheme(Theme _theme);

    // additional information

    boolean hasPhotos();

    String getURL();

    String getContentURL();

    String getPhotosURL();

    String getBookingURL();

    String getMenuURL();

    boolean isFeatured();

    boolean isInaccurate();

    boolean isIgnoreInNearby();

    // events (ISO "yyyy-MM-dd" strings)

    String getEventStart();

    String getEventEnd();

    boolean isEvent();

    String getEventStartFormatted();

    String getEventInfo();

    boolean isFarFuture();

    boolean isExpired();

    /** _isoday runs from 1 (Monday) to 7 (Sunday). */
    boolean isEventOnDay(int _isoday);

    String getEventDays();

    // distances

    boolean hasDistanceToUser();

    double getDistanceToUser();

    void updateDistanceUser();

    boolean hasDistanceToLocation();

    double getDistanceToLocation();

    void updateDistanceLocation(Location _other);

    String getDistanceToLocationAsString();

    // favourites and memory

    void setFavorite(boolean _isFavorite);

    boolean isFavorite();

    void scrubMemory();
}
