package com.syvito.common;

/**
 * Anything a list row or a map marker can show. Implementations return null (or a default) for
 * what they do not have.
 */
public interface AbstractItem {
    String getTitle();

    Object getIconBitmap();

    String getSummary();

    String getContent();

    /** The distance to the user as display text. */
    String getDistance();

    String getGUID();

    String getString(String _key, String _otherwise);

    LL getLL();
}
