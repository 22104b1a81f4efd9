// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// enumerations read one after another, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.core.Close;

import java.util.NoSuchElementException;

public class EnumConcatenated<T> implements CloseableEnumeration<T>
{
    protected final CloseableEnumeration<? extends T>[] parts;
    protected int current;

    @SafeVarargs
    public EnumConcatenated(CloseableEnumeration<? extends T>... parts)
    {
        this.parts = parts;
    }

    @Override
    public boolean hasMoreElements()
    {
        for (; current < parts.length; current++)
            if (parts[current] != null && parts[current].hasMoreElements())
                return true;
        return false;
    }

    @Override
    public T nextElement()
    {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        return parts[current].nextElement();
    }

    @Override
    public void close()
    {
        Close.closeAll((Object[]) parts);
    }
}
