// Replacement for the maker's general library (com.e1c.core.ioc), which no registry serves:
// a dependency holder that remembers it has been closed, written from its uses in this project.
package com.e1c.core.ioc;

import com.e1c.base.ioc.SimpleDependencies;

public abstract class CloseableDependencies<T extends CloseableDependencies<T>> extends SimpleDependencies<T>
{
    protected volatile boolean closed;

    public boolean isClosed()
    {
        return closed;
    }

    public void checkClosed()
    {
        if (closed)
            throw newObjectClosedException();
    }

    protected RuntimeException newObjectClosedException()
    {
        return new IllegalStateException(getClass().getSimpleName() + " is closed.");
    }
}
