// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// starting a named thread that runs a body, written from its uses in this project.
package com.e1c.core.concurrent;

import com.e1c.base.exception.UncheckedError;

import java.util.concurrent.Callable;

public final class ThreadTask
{
    private ThreadTask()
    {
    }

    public static Thread start(String threadName, Callable<?> body)
    {
        Thread t = new Thread(() ->
        {
            try
            {
                body.call();
            }
            catch (Exception ex)
            {
                throw UncheckedError.wrapError(ex);
            }
        }, threadName);
        t.start();
        return t;
    }
}
