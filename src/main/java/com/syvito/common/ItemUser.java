package com.syvito.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's position as a map item. Only getLL has a value.
 */
public class ItemUser extends ItemGeneric {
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

    @Override
    public LL getLL() {
        return ll;
    }
}
