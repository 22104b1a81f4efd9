// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// running an action with the thread's interrupt held back, written from its uses in this project.
package com.e1c.core.concurrent;

public final class UninterruptedBlock
{
    public static final UninterruptedBlock Instance = new UninterruptedBlock();

    private UninterruptedBlock()
    {
    }

    public void execute(Runnable action)
    {
        boolean interrupted = Thread.interrupted();
        try
        {
            action.run();
        }
        finally
        {
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }
}
