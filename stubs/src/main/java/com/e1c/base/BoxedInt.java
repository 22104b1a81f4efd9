// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a mutable int cell for lambdas, written from its uses in this project.
package com.e1c.base;

public final class BoxedInt
{
    public int value;

    public BoxedInt(int value)
    {
        this.value = value;
    }

    public static BoxedInt of(int value)
    {
        return new BoxedInt(value);
    }
}
