// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// a source that can be iterated and enumerated, written from its uses in this project.
package com.e1c.base.collection;

import java.util.Enumeration;
import java.util.Iterator;

public interface Enumerable<T> extends Iterable<T>
{
    default Enumeration<T> getEnumeration()
    {
        Iterator<T> it = iterator();
        return new Enumeration<T>()
        {
            @Override
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            @Override
            public T nextElement()
            {
                return it.next();
            }
        };
    }
}
