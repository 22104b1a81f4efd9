// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// a read-only set over a set, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.IReadSet;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

public final class ReadSet<T> implements IReadSet<T>
{
    private final Set<? extends T> items;

    private ReadSet(Set<? extends T> items)
    {
        this.items = items;
    }

    public static <T> IReadSet<T> of(Set<? extends T> src)
    {
        return new ReadSet<>(src);
    }

    @SafeVarargs
    public static <E extends Enum<E>> IReadSet<E> of(Class<E> cls, E... items)
    {
        EnumSet<E> set = EnumSet.noneOf(cls);
        Collections.addAll(set, items);
        return new ReadSet<>(set);
    }

    @Override
    public boolean contains(Object item)
    {
        return items.contains(item);
    }

    @Override
    public int knownSize()
    {
        return items.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator()
    {
        return (Iterator<T>) Collections.unmodifiableSet(items).iterator();
    }
}
