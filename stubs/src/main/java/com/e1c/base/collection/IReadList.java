// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// a read-only indexed list, written from its uses in this project.
package com.e1c.base.collection;

public interface IReadList<T> extends Enumerable<T>, IKnownSize
{
    T get(int index);

    default boolean isEmpty()
    {
        return knownSize() == 0;
    }
}
