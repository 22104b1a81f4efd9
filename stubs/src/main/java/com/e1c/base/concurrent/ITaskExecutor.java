// Replacement for the maker's general library (com.e1c.base.concurrent), which no registry serves:
// a closeable executor of background tasks, written from its uses in this project.
package com.e1c.base.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ITaskExecutor extends AutoCloseable
{
    <T> Future<T> submit(Callable<T> task);

    @Override
    void close();
}
