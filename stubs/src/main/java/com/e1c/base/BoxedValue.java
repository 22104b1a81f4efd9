// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a mutable object cell for lambdas, written from its uses in this project.
package com.e1c.base;

public final class BoxedValue<T>
{
    public T value;

    public BoxedValue(T value)
    {
        this.value = value;
    }

    public static <T> BoxedValue<T> of(T value)
    {
        return new BoxedValue<>(value);
    }
}
