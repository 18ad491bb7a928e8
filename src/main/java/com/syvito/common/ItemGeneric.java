package com.syvito.common;

/**
 * A plain row with a title and a summary that callers set and may change later. Everything else
 * is null.
 */
public class ItemGeneric implements AbstractItem {
    public String title;
    public String summary;

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public Object getIconBitmap() {
        return null;
    }

    public String getContent() {
        return null;
    }

    public String getDistance() {
        return null;
    }

    public String getGUID() {
        return null;
    }

    public String getString(String _key, String _otherwise) {
        return null;
    }

    public LL getLL() {
        return null;
    }
}
