// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// default properties of an enumeration: size unknown, finite, no skip, written from its uses in this project.
package com.e1c.core.collection;

import com.e1c.base.collection.ICanSkip;
import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IHaveEnumerationProps;
import com.e1c.base.collection.IKnownSize;

public class NullEnumerationProps<T> implements IEnumerationProps<T>, IHaveEnumerationProps<T>
{
    @Override
    public IKnownSize asKnownSize()
    {
        return null;
    }

    @Override
    public boolean isInfinityItems()
    {
        return false;
    }

    @Override
    public ICanSkip asCanSkip()
    {
        return null;
    }

    @Override
    public IEnumerationProps<T> getProps()
    {
        return this;
    }
}
