// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// a read-only view of a map, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.IReadMap;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.function.BiConsumer;

public final class ReadMap<K, V> implements IReadMap<K, V>
{
    private final Map<K, V> map;

    private ReadMap(Map<K, V> map)
    {
        this.map = map;
    }

    public static <K, V> IReadMap<K, V> of(Map<K, V> map)
    {
        return new ReadMap<>(map);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    @Override
    public Enumeration<V> values()
    {
        return Collections.enumeration(map.values());
    }

    @Override
    public void forEach(BiConsumer<? super K, ? super V> action)
    {
        map.forEach(action);
    }

    @Override
    public int knownSize()
    {
        return map.size();
    }
}
