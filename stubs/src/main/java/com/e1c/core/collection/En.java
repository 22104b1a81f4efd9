// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// static helpers for enumerations, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.Enumerable;
import com.e1c.core.Close;

import java.util.Collection;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;

public final class En
{
    private En()
    {
    }

    public static <T> void forEach(Enumerable<? extends T> src, Consumer<? super T> action)
    {
        for (T item : src)
            action.accept(item);
    }

    public static <T> void addAll(Collection<? super T> dst, Iterable<? extends T> src)
    {
        for (T item : src)
            dst.add(item);
    }

    public static <A, B> CloseableEnumeration<B> map(Enumeration<A> src, Function<? super A, ? extends B> f)
    {
        return new CloseableEnumeration<B>()
        {
            @Override
            public boolean hasMoreElements()
            {
                return src.hasMoreElements();
            }

            @Override
            public B nextElement()
            {
                return f.apply(src.nextElement());
            }

            @Override
            public void close()
            {
                Close.closeOne(src);
            }
        };
    }

    public static <T> CloseableEnumeration<T> empty()
    {
        return new CloseableEnumeration<T>()
        {
            @Override
            public boolean hasMoreElements()
            {
                return false;
            }

            @Override
            public T nextElement()
            {
                throw new NoSuchElementException();
            }

            @Override
            public void close()
            {
            }
        };
    }
}
