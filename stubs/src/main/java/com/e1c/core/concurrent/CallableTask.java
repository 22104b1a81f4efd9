// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// a named background task with progress that reports its failure, written from its uses in this project.
package com.e1c.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CallableTask<T> implements Callable<T>
{
    protected final String name;
    protected final AtomicInteger progress = new AtomicInteger();

    protected CallableTask(String name)
    {
        this.name = name;
    }

    public abstract T task() throws Exception;

    @Override
    public final T call() throws Exception
    {
        String outer = ThreadTools.taskName.get();
        ThreadTools.taskName.set(name);
        try
        {
            return task();
        }
        catch (Throwable ex)
        {
            viewException(ex);
            throw ex;
        }
        finally
        {
            ThreadTools.taskName.set(outer);
        }
    }

    protected void viewException(Throwable ex)
    {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Task '" + name + "' failed.", ex);
    }
}
