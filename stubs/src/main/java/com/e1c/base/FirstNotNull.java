// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// the first non-null of a value and a lazy fallback, written from its uses in this project.
package com.e1c.base;

import java.util.function.Supplier;

public final class FirstNotNull
{
    private FirstNotNull()
    {
    }

    public static <T> T of(T first, Supplier<? extends T> fallback)
    {
        return first != null ? first : fallback.get();
    }
}
