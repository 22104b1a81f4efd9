// Replacement for the maker's general library (com.e1c.core), which no registry serves:
// a shared reference that releases its object when closed, written from its uses in this project.
package com.e1c.core;

import com.e1c.base.ISharedRef;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class SharedRef<T> implements ISharedRef<T>
{
    private final T obj;
    private final Consumer<? super T> onRelease;
    private final AtomicBoolean released = new AtomicBoolean();

    protected SharedRef(T obj, Consumer<? super T> onRelease)
    {
        this.obj = obj;
        this.onRelease = onRelease;
    }

    public static <T> SharedRef<T> of(T obj, Consumer<? super T> onRelease)
    {
        return new SharedRef<>(obj, onRelease);
    }

    @Override
    public T get()
    {
        if (released.get())
            throw new IllegalStateException("Shared reference is released");
        return obj;
    }

    @Override
    public void close()
    {
        if (released.compareAndSet(false, true) && onRelease != null)
            onRelease.accept(obj);
    }
}
