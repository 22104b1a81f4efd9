/*
 * Counts the failed items of a stream by their index and tells when the stream must stop: early in
 * the stream more than maxFailedItems failures stop it, later only if they also exceed maxFailPercent.
 */
package com.e1c.fts.core;

public class FailPercentOnStream
{
    protected final FailPercentOnStreamConfig cfg;
    protected long failedCount;
    protected long lastIndex = -1;

    public FailPercentOnStream(FailPercentOnStreamConfig cfg)
    {
        this.cfg = cfg;
    }

    public synchronized void addFailedItem(long itemIndex)
    {
        failedCount++;
        lastIndex = Math.max(lastIndex, itemIndex);
    }

    public synchronized boolean mustBeInterrupted()
    {
        if (failedCount <= cfg.maxFailedItems)
            return false;
        if (lastIndex < cfg.minItemIndexToCalcPercent)
            return true;
        return failedCount * 100.0 / (lastIndex + 1) > cfg.maxFailPercent;
    }
}
