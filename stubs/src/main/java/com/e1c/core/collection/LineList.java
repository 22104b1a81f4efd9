// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// an array list with the read-only list view, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.ILineList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.Function;
import java.util.function.Predicate;

public class LineList<T> extends ArrayList<T> implements ILineList<T>
{
    private static final long serialVersionUID = 1L;

    public LineList()
    {
    }

    public LineList(int capacity)
    {
        super(capacity);
    }

    @SafeVarargs
    public static <T> LineList<T> of(T... items)
    {
        LineList<T> list = new LineList<>(items.length);
        list.addAll(Arrays.asList(items));
        return list;
    }

    public static <T> LineList<T> copy(Iterable<? extends T> src)
    {
        LineList<T> list = new LineList<>();
        for (T item : src)
            list.add(item);
        return list;
    }

    public static <S, T> LineList<T> copy(Iterable<? extends S> src, Function<? super S, ? extends T> map)
    {
        LineList<T> list = new LineList<>();
        for (S item : src)
            list.add(map.apply(item));
        return list;
    }

    public boolean addAll(Enumeration<? extends T> en)
    {
        boolean changed = false;
        while (en.hasMoreElements())
            changed |= add(en.nextElement());
        return changed;
    }

    @Override
    public <R> LineList<R> map(Function<? super T, ? extends R> f)
    {
        LineList<R> list = new LineList<>(size());
        for (T item : this)
            list.add(f.apply(item));
        return list;
    }

    @Override
    public LineList<T> filter(Predicate<? super T> p)
    {
        removeIf(p.negate());
        return this;
    }

    @Override
    public Enumeration<T> getEnumeration()
    {
        return Collections.enumeration(this);
    }
}
