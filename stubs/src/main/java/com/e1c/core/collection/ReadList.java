// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// an immutable read-only list, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.IReadList;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ReadList<T> implements IReadList<T>
{
    private static final ReadList<?> EMPTY = new ReadList<>(Collections.emptyList());

    private final List<T> items;

    private ReadList(List<T> items)
    {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    public static <T> IReadList<T> empty()
    {
        return (IReadList<T>) EMPTY;
    }

    @Override
    public T get(int index)
    {
        return items.get(index);
    }

    @Override
    public int knownSize()
    {
        return items.size();
    }

    @Override
    public Iterator<T> iterator()
    {
        return items.iterator();
    }
}
