// Replacement for the maker's general library (com.e1c.base.time), which no registry serves:
// a point in time, written from its uses in this project.
package com.e1c.base.time;

public interface IDateTime
{
    long toEpochMilli();

    int getHour();

    /** A null other is an open end, later than any time. */
    int compareTo(IDateTime other);

    IDateTime plusMillis(long millis);

    IDateTime plusSeconds(int seconds);

    IDateTime plusHours(int hours);

    IDateTime plusDays(int days);
}
