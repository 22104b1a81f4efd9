// Replacement for the maker's general library (com.e1c.core), which no registry serves:
// a thread-safe holder filled once, written from its uses in this project.
package com.e1c.core;

import com.e1c.base.MaybeNew;

import java.util.function.Supplier;

public class Singleton<T>
{
    private T obj;

    public synchronized MaybeNew<T> getOrCreate(Supplier<? extends T> factory)
    {
        if (obj != null)
            return MaybeNew.asOld(obj);
        obj = factory.get();
        return MaybeNew.asNew(obj);
    }
}
