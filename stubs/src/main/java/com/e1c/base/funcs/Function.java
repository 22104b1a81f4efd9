// Replacement for the maker's general library (com.e1c.base.funcs), which no registry serves:
// a function that may throw, written from its uses in this project.
package com.e1c.base.funcs;

@FunctionalInterface
public interface Function<T, R>
{
    R apply(T arg) throws Exception;
}
