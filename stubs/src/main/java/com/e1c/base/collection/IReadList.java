// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// a read-only indexed list, written from its uses in this project.
package com.e1c.base.collection;

import com.e1c.base.exception.UncheckedError;
import com.e1c.base.funcs.Consumer;

public interface IReadList<T> extends Enumerable<T>, IKnownSize
{
    T get(int index);

    default T first()
    {
        return get(0);
    }

    default void forAll(Consumer<? super T> action)
    {
        for (T item : this)
        {
            try
            {
                action.accept(item);
            }
            catch (Exception e)
            {
                throw UncheckedError.wrapError(e);
            }
        }
    }

    default boolean isEmpty()
    {
        return knownSize() == 0;
    }
}
