package com.syvito.common;

/**
 * Settings of the app that hosts this library, handed in by a library caller through instance.
 * Nothing in this app sets instance or reaches it: only the locations' getContentURL and
 * getPhotosURL read it, and no one calls those.
 */
public abstract class AbstractApp {
    public static AbstractApp instance;

    public abstract boolean getBoolean(String _key, boolean _otherwise);

    public abstract String getString(String _key, String _otherwise);

    /** The destination name used in the guide's web addresses. */
    public abstract String getDestinationID();
}
