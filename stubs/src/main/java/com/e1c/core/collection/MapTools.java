// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// static helpers for maps, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.IReadMap;

import java.util.HashMap;
import java.util.Map;

public final class MapTools
{
    private MapTools()
    {
    }

    public static <K, V> Map<K, V> diffRight(IReadMap<K, V> left, IReadMap<K, V> right)
    {
        Map<K, V> diff = new HashMap<>();
        right.forEach((k, v) ->
        {
            if (!left.containsKey(k))
                diff.put(k, v);
        });
        return diff;
    }
}
