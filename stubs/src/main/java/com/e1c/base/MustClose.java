// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// an object with a flag telling whether its receiver must close it, written from its uses in this project.
package com.e1c.base;

import com.e1c.core.Close;

public final class MustClose<T> implements AutoCloseable
{
    public final T obj;
    public final boolean mustClose;

    public MustClose(T obj, boolean mustClose)
    {
        this.obj = obj;
        this.mustClose = mustClose;
    }

    public static <T> MustClose<T> yes(T obj)
    {
        return new MustClose<>(obj, true);
    }

    public static <T> MustClose<T> no(T obj)
    {
        return new MustClose<>(obj, false);
    }

    @Override
    public void close()
    {
        if (mustClose)
            Close.closeOne(obj);
    }
}
