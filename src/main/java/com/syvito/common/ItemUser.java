package com.syvito.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's position as a map item. Only getLL has a value.
 */
public class ItemUser implements AbstractItem {
    private final LL ll;

    private ItemUser(LL _ll) {
        ll = _ll;
    }

    /** One item at the user's position, or none while the position is unknown. */
    public static List<ItemUser> asList() {
        List<ItemUser> items = new ArrayList<ItemUser>();
        LL ll = LL.getUserLocation();
        if (ll != null)
            items.add(new ItemUser(ll));
        return items;
    }

    public LL getLL() {
        return ll;
    }

    public String getTitle() {
        return null;
    }

    public Object getIconBitmap() {
        return null;
    }

    public String getSummary() {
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
}
