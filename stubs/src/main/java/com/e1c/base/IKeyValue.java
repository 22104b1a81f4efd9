// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a read-only key and value pair, written from its uses in this project.
package com.e1c.base;

public interface IKeyValue<K, V>
{
    K getKey();

    V getValue();
}
