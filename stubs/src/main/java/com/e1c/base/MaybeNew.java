// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// an object with a flag telling whether it was just made, written from its uses in this project.
package com.e1c.base;

public class MaybeNew<T>
{
    public T obj;
    public boolean isNew;

    public MaybeNew(T obj, boolean isNew)
    {
        this.obj = obj;
        this.isNew = isNew;
    }

    public static <T> MaybeNew<T> of(T obj, boolean isNew)
    {
        return new MaybeNew<>(obj, isNew);
    }

    public static <T> MaybeNew<T> asNew(T obj)
    {
        return new MaybeNew<>(obj, true);
    }

    public static <T> MaybeNew<T> asOld(T obj)
    {
        return new MaybeNew<>(obj, false);
    }
}
