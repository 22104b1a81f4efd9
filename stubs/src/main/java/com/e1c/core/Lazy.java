// Replacement for the maker's general library (com.e1c.core), which no registry serves:
// a thread-safe memoizing supplier that closes what it made, written from its uses in this project.
package com.e1c.core;

import java.util.function.Supplier;

public class Lazy<T> implements Supplier<T>, AutoCloseable
{
    private Supplier<? extends T> factory;
    private volatile T value;
    private volatile boolean made;

    public Lazy(T value)
    {
        this.value = value;
        this.made = true;
    }

    protected Lazy(Supplier<? extends T> factory)
    {
        this.factory = factory;
    }

    public static <T> Lazy<T> of(Supplier<? extends T> factory)
    {
        return new Lazy<>(factory);
    }

    public static <T> Lazy<T> of(T value)
    {
        return new Lazy<>(value);
    }

    @Override
    public T get()
    {
        if (!made)
        {
            synchronized (this)
            {
                if (!made)
                {
                    value = factory.get();
                    made = true;
                    factory = null;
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
            if (!made)
                return;
            v = value;
        }
        Close.closeOne(v);
    }
}
