// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// finding the properties of an enumeration, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IHaveEnumerationProps;

import java.util.Enumeration;

public final class EnumerationProps
{
    private EnumerationProps()
    {
    }

    @SuppressWarnings("unchecked")
    public static <T> IEnumerationProps<T> of(Enumeration<T> en)
    {
        if (en instanceof IHaveEnumerationProps)
            return ((IHaveEnumerationProps<T>) en).getProps();
        if (en instanceof IEnumerationProps)
            return (IEnumerationProps<T>) en;
        return new NullEnumerationProps<>();
    }
}
