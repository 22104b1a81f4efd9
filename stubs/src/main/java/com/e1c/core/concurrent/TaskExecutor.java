// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// a task executor over a java.util.concurrent thread pool, written from its uses in this project.
package com.e1c.core.concurrent;

import com.e1c.base.concurrent.ITaskExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor implements ITaskExecutor
{
    protected final ExecutorService executor;

    protected TaskExecutor(ExecutorService executor)
    {
        this.executor = executor;
    }

    public static TaskExecutor newFixedThreadPool(int threads, String threadNamePrefix)
    {
        AtomicInteger n = new AtomicInteger();
        return new TaskExecutor(Executors.newFixedThreadPool(threads, r ->
        {
            Thread t = new Thread(r, threadNamePrefix + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task)
    {
        return executor.submit(task);
    }

    @Override
    public void close()
    {
        executor.shutdown();
        try
        {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS))
                executor.shutdownNow();
        }
        catch (InterruptedException ex)
        {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
