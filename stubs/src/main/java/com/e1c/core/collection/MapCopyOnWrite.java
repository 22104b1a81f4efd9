// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// a map view that copies its source on the first write, written from its uses in this project.
package com.e1c.core.collection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class MapCopyOnWrite<K, V>
{
    public final Map<K, V> origin;
    public Map<K, V> result;

    public MapCopyOnWrite(Map<K, V> origin)
    {
        this.origin = origin;
        this.result = origin;
    }

    public static <K, V> MapCopyOnWrite<K, V> of(Map<K, V> origin)
    {
        return new MapCopyOnWrite<>(origin);
    }

    protected Map<K, V> write()
    {
        if (result == origin)
            result = new LinkedHashMap<>(origin);
        return result;
    }

    public V put(K key, V value)
    {
        return write().put(key, value);
    }

    public V putIfAbsent(K key, V value)
    {
        V old = result.get(key);
        return old != null ? old : write().put(key, value);
    }

    public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> f)
    {
        V old = result.get(key);
        if (old == null)
            return null;
        V v = f.apply(key, old);
        if (v == null)
            write().remove(key);
        else if (v != old)
            write().put(key, v);
        return v;
    }

    public V computeIfAbsent(K key, Function<? super K, ? extends V> f)
    {
        V old = result.get(key);
        if (old != null)
            return old;
        V v = f.apply(key);
        if (v != null)
            write().put(key, v);
        return v;
    }
}
