// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// an enumeration that holds resources until closed, written from its uses in this project.
package com.e1c.base.collection;

import java.util.Enumeration;

public interface CloseableEnumeration<T> extends Enumeration<T>, AutoCloseable, IEnumerationProps<T>
{
    @Override
    void close();

    @Override
    default IKnownSize asKnownSize()
    {
        return null;
    }

    @Override
    default boolean isInfinityItems()
    {
        return false;
    }

    @Override
    default ICanSkip asCanSkip()
    {
        return null;
    }
}
