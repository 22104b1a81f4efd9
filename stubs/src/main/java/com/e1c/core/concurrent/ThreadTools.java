// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// the current thread's cancellation handle, task name and interruption checks, written from its uses in this project.
package com.e1c.core.concurrent;

import com.e1c.base.concurrent.ICancellationChecker;
import com.e1c.base.concurrent.ICancellationHandle;
import com.e1c.meta.Nullable;

import java.util.concurrent.CancellationException;

public final class ThreadTools
{
    static final ThreadLocal<String> taskName = new ThreadLocal<>();
    private static final ThreadLocal<ICancellationHandle> handle = new ThreadLocal<>();

    private ThreadTools()
    {
    }

    public static void setCancellationHandle(@Nullable ICancellationHandle h)
    {
        if (h == null)
            handle.remove();
        else
            handle.set(h);
    }

    public static ICancellationChecker getCancellationChecker()
    {
        ICancellationHandle h = handle.get();
        return () ->
        {
            if (h != null && h.isCancelRequested())
                throw new CancellationException("Operation cancelled.");
            checkThreadInterruption();
        };
    }

    public static void checkThreadInterruption()
    {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Thread interrupted: " + Thread.currentThread().getName());
    }

    public static String getTaskName(Thread t)
    {
        String name = t == Thread.currentThread() ? taskName.get() : null;
        return name != null ? name : t.getName();
    }
}
