// Replacement for the maker's general library (com.e1c.base.time), which no registry serves:
// a range of hours of the day that may wrap past midnight, written from its uses in this project.
package com.e1c.base.time;

public final class DayHours
{
    public final int start;
    public final int count;

    public DayHours(int start, int count)
    {
        this.start = start;
        this.count = count;
    }

    public boolean isInRange(int hour)
    {
        return Math.floorMod(hour - start, 24) < count;
    }
}
