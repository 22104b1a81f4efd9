// Replacement for the maker's general library (com.e1c.core), which no registry serves:
// null-safe chained mapping of a value, written from its uses in this project.
package com.e1c.core;

import java.util.function.Function;

public final class Maybe
{
    private Maybe()
    {
    }

    public static <A, R> R of(A value, Function<? super A, ? extends R> f)
    {
        return value == null ? null : f.apply(value);
    }

    public static <A, B, R> R of(A value, Function<? super A, ? extends B> f1, Function<? super B, ? extends R> f2)
    {
        return of(of(value, f1), f2);
    }
}
