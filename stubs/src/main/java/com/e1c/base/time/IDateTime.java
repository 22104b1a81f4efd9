// Replacement for the maker's general library (com.e1c.base.time), which no registry serves:
// a point in time, written from its uses in this project.
package com.e1c.base.time;

public interface IDateTime
{
    long toEpochMilli();

    int getHour();

    int compareTo(IDateTime other);

    IDateTime plusMillis(long millis);

    IDateTime plusSeconds(int seconds);

    IDateTime plusHours(int hours);

    IDateTime plusDays(int days);
}
