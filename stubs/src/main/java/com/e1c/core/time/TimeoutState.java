// Replacement for the maker's general library (com.e1c.core.time), which no registry serves:
// a timeout measured from creation, with elapsed and remaining time as of the last refresh, written from its uses in this project.
package com.e1c.core.time;

public class TimeoutState
{
    protected final long timeoutMillis;
    protected final long start;
    protected long now;

    public TimeoutState(long timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
        this.start = System.currentTimeMillis();
        this.now = start;
    }

    public TimeoutState refresh()
    {
        now = System.currentTimeMillis();
        return this;
    }

    public long elapsed()
    {
        return now - start;
    }

    public int remain()
    {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, timeoutMillis - elapsed()));
    }

    public boolean isTimeout()
    {
        return elapsed() >= timeoutMillis;
    }
}
