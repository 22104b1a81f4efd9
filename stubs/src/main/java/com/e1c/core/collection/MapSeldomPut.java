// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// a map that allocates nothing until the first put, written from its uses in this project.
package com.e1c.core.collection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapSeldomPut<K, V>
{
    protected Map<K, V> map;

    public V put(K key, V value)
    {
        if (map == null)
            map = new HashMap<>();
        return map.put(key, value);
    }

    public Map<K, V> getMap()
    {
        return map != null ? map : Collections.emptyMap();
    }
}
