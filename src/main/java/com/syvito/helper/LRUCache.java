package com.syvito.helper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order that drops the least recently used entry beyond maxEntries. Null values
 * are kept like any other.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
    private final int maxEntries;

    public LRUCache(int _maxEntries)
    {
        super(16, 0.75f, true);
        maxEntries = _maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> _eldest)
    {
        return size() > maxEntries;
    }
}
