// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// a changeable list with the read-only list view, written from its uses in this project.
package com.e1c.base.collection;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public interface ILineList<T> extends IReadList<T>, List<T>
{
    @Override
    default int knownSize()
    {
        return size();
    }

    @Override
    boolean isEmpty();

    <R> ILineList<R> map(Function<? super T, ? extends R> f);

    ILineList<T> filter(Predicate<? super T> p);
}
