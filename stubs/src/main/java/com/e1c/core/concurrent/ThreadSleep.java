// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// sleeps that report or throw on interruption, written from its uses in this project.
package com.e1c.core.concurrent;

import java.util.concurrent.CancellationException;

public final class ThreadSleep
{
    private ThreadSleep()
    {
    }

    public static boolean sleepSilent(long millis)
    {
        try
        {
            Thread.sleep(millis);
            return true;
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void sleepCancelable(long millis)
    {
        ThreadTools.getCancellationChecker().check();
        if (!sleepSilent(millis))
            throw new CancellationException("Sleep interrupted.");
        ThreadTools.getCancellationChecker().check();
    }
}
