// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a typed int bit mask with singleton constants, written from its uses in this project.
package com.e1c.base;

import java.lang.reflect.Constructor;

public abstract class Flags<T extends Flags<T>>
{
    protected final int flags;

    protected Flags(int flags)
    {
        this.flags = flags;
    }

    public boolean hasAll(T other)
    {
        return (flags & other.flags) == other.flags;
    }

    public boolean hasExact(Flags<?> other)
    {
        return other.flags == 0 ? flags == 0 : (flags & other.flags) == other.flags;
    }

    @SuppressWarnings("unchecked")
    public T or(T other)
    {
        int sum = flags | other.flags;
        if (sum == flags)
            return (T) this;
        if (sum == other.flags)
            return other;
        try
        {
            Constructor<?> ctor = getClass().getDeclaredConstructor(int.class);
            ctor.setAccessible(true);
            return (T) ctor.newInstance(sum);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(getClass().getName() + " has no (int) constructor", e);
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + Integer.toBinaryString(flags) + ")";
    }
}
