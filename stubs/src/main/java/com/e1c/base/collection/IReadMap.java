// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// a read-only map, written from its uses in this project.
package com.e1c.base.collection;

import java.util.Enumeration;
import java.util.Map;
import java.util.function.BiConsumer;

public interface IReadMap<K, V> extends IKnownSize
{
    boolean containsKey(Object key);

    Enumeration<V> values();

    void forEach(BiConsumer<? super K, ? super V> action);

    default void copyTo(Map<? super K, ? super V> dst)
    {
        forEach(dst::put);
    }
}
