// Replacement for the maker's general library (com.e1c.base.config), which no registry serves:
// a base for settings objects with a typed shallow clone, written from its uses in this project.
package com.e1c.base.config;

public abstract class SimpleConfig<T extends SimpleConfig<T>> implements Cloneable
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
            throw new IllegalStateException(ex);
        }
    }
}
