// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// a lazy single-pass pipeline, written from its uses in this project.
package com.e1c.base.collection;

import java.util.Enumeration;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public interface IFlow<T>
{
    <R> IFlow<R> map(Function<? super T, ? extends R> f);

    IFlow<T> filter(Predicate<? super T> p);

    Reduced<T> reduce();

    interface Reduced<T> extends Enumeration<T>
    {
        ILineList<T> toList();

        One<T> toOne();

        void forEach(Consumer<? super T> action);
    }

    interface One<T>
    {
        T firstOrDefault(T dflt);
    }
}
