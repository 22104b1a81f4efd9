// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// a read-only list that maps a source list's items when read, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.IReadList;

import java.util.Iterator;
import java.util.function.Function;

public class MappedReadList<S, T> implements IReadList<T>
{
    protected final IReadList<S> src;
    protected final Function<? super S, ? extends T> map;

    public MappedReadList(IReadList<S> src, Function<? super S, ? extends T> map)
    {
        this.src = src;
        this.map = map;
    }

    @Override
    public T get(int index)
    {
        return map.apply(src.get(index));
    }

    @Override
    public int knownSize()
    {
        return src.knownSize();
    }

    @Override
    public Iterator<T> iterator()
    {
        Iterator<S> it = src.iterator();
        return new Iterator<T>()
        {
            @Override
            public boolean hasNext()
            {
                return it.hasNext();
            }

            @Override
            public T next()
            {
                return map.apply(it.next());
            }
        };
    }
}
