// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a closeable reference to a shared object, written from its uses in this project.
package com.e1c.base;

public interface ISharedRef<T> extends AutoCloseable
{
    T get();

    @Override
    void close();
}
