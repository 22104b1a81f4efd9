// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// a lazy single-pass pipeline over an iterator, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.IFlow;
import com.e1c.base.collection.ILineList;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class Flow<T> implements IFlow<T>, IFlow.Reduced<T>
{
    protected final Iterator<? extends T> it;

    protected Flow(Iterator<? extends T> it)
    {
        this.it = it;
    }

    public static <T> Flow<T> of(Iterable<? extends T> src)
    {
        return new Flow<>(src.iterator());
    }

    @Override
    public <R> Flow<R> map(Function<? super T, ? extends R> f)
    {
        return new Flow<>(new Iterator<R>()
        {
            @Override
            public boolean hasNext()
            {
                return it.hasNext();
            }

            @Override
            public R next()
            {
                return f.apply(it.next());
            }
        });
    }

    @Override
    public Flow<T> filter(Predicate<? super T> p)
    {
        return new Flow<>(new Iterator<T>()
        {
            private T next;
            private boolean ready;

            @Override
            public boolean hasNext()
            {
                while (!ready && it.hasNext())
                {
                    T item = it.next();
                    if (p.test(item))
                    {
                        next = item;
                        ready = true;
                    }
                }
                return ready;
            }

            @Override
            public T next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                ready = false;
                return next;
            }
        });
    }

    @Override
    public Flow<T> reduce()
    {
        return this;
    }

    @Override
    public boolean hasMoreElements()
    {
        return it.hasNext();
    }

    @Override
    public T nextElement()
    {
        return it.next();
    }

    @Override
    public ILineList<T> toList()
    {
        LineList<T> list = new LineList<>();
        it.forEachRemaining(list::add);
        return list;
    }

    @Override
    public IFlow.One<T> toOne()
    {
        return dflt -> it.hasNext() ? it.next() : dflt;
    }

    @Override
    public void forEach(Consumer<? super T> action)
    {
        it.forEachRemaining(action);
    }
}
