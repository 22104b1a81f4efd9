// Replacement for the maker's general library (com.e1c.base.time), which no registry serves:
// an immutable span of time in milliseconds, written from its uses in this project.
package com.e1c.base.time;

public final class Duration implements Comparable<Duration>
{
    public static final Duration ZERO = new Duration(0);

    private final long millis;

    private Duration(long millis)
    {
        this.millis = millis;
    }

    public static Duration ofMillis(long millis)
    {
        return millis == 0 ? ZERO : new Duration(millis);
    }

    public static Duration ofMinutes(long minutes)
    {
        return ofMillis(minutes * 60_000L);
    }

    public static Duration ofHours(long hours)
    {
        return ofMillis(hours * 3_600_000L);
    }

    public static Duration ofDays(long days)
    {
        return ofMillis(days * 86_400_000L);
    }

    public long toMillis()
    {
        return millis;
    }

    public long toMinutes()
    {
        return millis / 60_000L;
    }

    public long toHours()
    {
        return millis / 3_600_000L;
    }

    public long toDays()
    {
        return millis / 86_400_000L;
    }

    @Override
    public int compareTo(Duration o)
    {
        return Long.compare(millis, o.millis);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Duration && ((Duration) o).millis == millis;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(millis);
    }

    @Override
    public String toString()
    {
        long ms = Math.abs(millis);
        String s = String.format("%02d:%02d:%02d.%03d", ms / 3_600_000L, ms / 60_000L % 60, ms / 1000 % 60, ms % 1000);
        return millis < 0 ? "-" + s : s;
    }
}
