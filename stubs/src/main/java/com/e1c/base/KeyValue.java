// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a mutable key and value pair, written from its uses in this project.
package com.e1c.base;

public class KeyValue<K, V> implements IKeyValue<K, V>
{
    public K key;
    public V value;

    public KeyValue(K key, V value)
    {
        this.key = key;
        this.value = value;
    }

    public static <K, V> KeyValue<K, V> of(K key, V value)
    {
        return new KeyValue<>(key, value);
    }

    @Override
    public K getKey()
    {
        return key;
    }

    @Override
    public V getValue()
    {
        return value;
    }
}
