// Replacement for the maker's general library (com.e1c.base.funcs), which no registry serves:
// a predicate that may throw, written from its uses in this project.
package com.e1c.base.funcs;

@FunctionalInterface
public interface Predicate<T>
{
    boolean test(T arg) throws Exception;
}
