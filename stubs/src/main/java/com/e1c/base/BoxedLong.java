// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a mutable long cell for lambdas, written from its uses in this project.
package com.e1c.base;

public final class BoxedLong
{
    public long value;

    public BoxedLong(long value)
    {
        this.value = value;
    }

    public static BoxedLong of(long value)
    {
        return new BoxedLong(value);
    }
}
