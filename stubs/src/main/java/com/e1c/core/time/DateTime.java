// Replacement for the maker's general library (com.e1c.core.time), which no registry serves:
// a point in time as a java.util.Date, so java.text formats accept it, written from its uses in this project.
package com.e1c.core.time;

import com.e1c.base.time.IDateTime;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

public class DateTime extends Date implements IDateTime
{
    private static final long serialVersionUID = 1L;

    public DateTime(long millis)
    {
        super(millis);
    }

    public static DateTime now()
    {
        return new DateTime(System.currentTimeMillis());
    }

    public static DateTime of(long millis)
    {
        return new DateTime(millis);
    }

    public static DateTime of(Date date)
    {
        return date instanceof DateTime ? (DateTime) date : new DateTime(date.getTime());
    }

    protected ZonedDateTime zoned()
    {
        return Instant.ofEpochMilli(getTime()).atZone(ZoneId.systemDefault());
    }

    @Override
    public long toEpochMilli()
    {
        return getTime();
    }

    @Override
    public int getHour()
    {
        return zoned().getHour();
    }

    @Override
    public int compareTo(IDateTime other)
    {
        return other == null ? -1 : Long.compare(getTime(), other.toEpochMilli());
    }

    @Override
    public DateTime plusMillis(long millis)
    {
        return new DateTime(getTime() + millis);
    }

    @Override
    public DateTime plusSeconds(int seconds)
    {
        return new DateTime(getTime() + seconds * 1000L);
    }

    @Override
    public DateTime plusHours(int hours)
    {
        return new DateTime(getTime() + hours * 3_600_000L);
    }

    @Override
    public DateTime plusDays(int days)
    {
        return new DateTime(zoned().plusDays(days).toInstant().toEpochMilli());
    }

    @Override
    public String toString()
    {
        return DateFormat_Iso8601.longExt().format(this);
    }
}
