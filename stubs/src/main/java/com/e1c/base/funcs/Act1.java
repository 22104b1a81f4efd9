// Replacement for the maker's general library (com.e1c.base.funcs), which no registry serves:
// an action on one value that may throw, written from its uses in this project.
package com.e1c.base.funcs;

@FunctionalInterface
public interface Act1<T>
{
    void accept(T arg) throws Exception;
}
