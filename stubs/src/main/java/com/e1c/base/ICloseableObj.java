// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a closeable object that reports its closed state, written from its uses in this project.
package com.e1c.base;

public interface ICloseableObj extends AutoCloseable
{
    @Override
    void close();

    boolean isClosed();
}
