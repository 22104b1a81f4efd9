// Replacement for the maker's general library (com.e1c.base.store), which no registry serves:
// an entry of a cache, written from its uses in this project.
package com.e1c.base.store;

public interface ICacheEntry<K, V>
{
    K getKey();

    V getValue();
}
