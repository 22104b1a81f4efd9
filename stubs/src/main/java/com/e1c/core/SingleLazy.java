// Replacement for the maker's general library (com.e1c.core), which no registry serves:
// a memoizing supplier that refuses new values once closed, written from its uses in this project.
package com.e1c.core;

import java.util.function.Supplier;

public class SingleLazy<T> implements Supplier<T>, AutoCloseable
{
    private final Supplier<? extends T> factory;
    private final Supplier<? extends RuntimeException> closedError;
    private volatile T value;
    private volatile boolean made;
    private volatile boolean closed;

    protected SingleLazy(Supplier<? extends T> factory, Supplier<? extends RuntimeException> closedError)
    {
        this.factory = factory;
        this.closedError = closedError;
    }

    public static <T> SingleLazy<T> of(Supplier<? extends T> factory, Supplier<? extends RuntimeException> closedError)
    {
        return new SingleLazy<>(factory, closedError);
    }

    @Override
    public T get()
    {
        if (!made || closed)
        {
            synchronized (this)
            {
                if (closed)
                    throw closedError.get();
                if (!made)
                {
                    value = factory.get();
                    made = true;
                }
            }
        }
        return value;
    }

    @Override
    public void close()
    {
        T v;
        synchronized (this)
        {
            if (closed)
                return;
            closed = true;
            if (!made)
                return;
            v = value;
            value = null;
        }
        Close.closeOne(v);
    }
}
