// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// waiting for threads to finish, written from its uses in this project.
package com.e1c.core.concurrent;

import java.util.Collection;

public final class ThreadJoin
{
    private ThreadJoin()
    {
    }

    public static void joinAll(Collection<Thread> threads)
    {
        boolean interrupted = false;
        for (Thread t : threads)
        {
            while (t.isAlive())
            {
                try
                {
                    t.join();
                }
                catch (InterruptedException ex)
                {
                    interrupted = true;
                }
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }
}
