// Replacement for the maker's general library (com.e1c.core.io), which no registry serves:
// flushes requested targets once after a delay on a daemon thread, written from its uses in this project.
package com.e1c.core.io;

import com.e1c.base.io.IAsyncFlusher;

import java.io.Flushable;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsyncFlusher implements IAsyncFlusher
{
    protected final long delayMillis;
    protected final Set<Flushable> pending = ConcurrentHashMap.newKeySet();
    protected final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AsyncFlusher");
        t.setDaemon(true);
        return t;
    });

    public AsyncFlusher(long delayMillis)
    {
        this.delayMillis = delayMillis;
    }

    @Override
    public void requestFlush(Flushable target)
    {
        if (pending.add(target))
            timer.schedule(() -> flush(target), delayMillis, TimeUnit.MILLISECONDS);
    }

    protected void flush(Flushable target)
    {
        pending.remove(target);
        try
        {
            target.flush();
        }
        catch (IOException | RuntimeException ex)
        {
            Logger.getLogger(AsyncFlusher.class.getName()).log(Level.WARNING, "Flush failed: " + target, ex);
        }
    }
}
