// Replacement for the maker's general library (com.e1c.base.ioc), which no registry serves:
// a cloneable, closeable holder of dependency fields, written from its uses in this project.
package com.e1c.base.ioc;

import com.e1c.base.exception.UncheckedError;

public abstract class SimpleDependencies<T extends SimpleDependencies<T>> implements Cloneable, AutoCloseable
{
    @Override
    @SuppressWarnings("unchecked")
    public T clone()
    {
        try
        {
            return (T) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new UncheckedError(ex);
        }
    }

    @Override
    public abstract void close();
}
