// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// a cancellation flag, written from its uses in this project.
package com.e1c.core.concurrent;

import com.e1c.base.concurrent.ICancellationHandle;

public class SimpleCancellationHandle implements ICancellationHandle
{
    protected volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelRequested()
    {
        return cancelled;
    }
}
