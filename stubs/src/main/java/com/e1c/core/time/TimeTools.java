// Replacement for the maker's general library (com.e1c.core.time), which no registry serves:
// parsing of time unit names, written from its uses in this project.
package com.e1c.core.time;

import com.e1c.base.exception.IllegalFormatException;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class TimeTools
{
    private TimeTools()
    {
    }

    public static TimeUnit parseTimeUnit(String unit)
    {
        switch (unit.trim().toLowerCase(Locale.ROOT))
        {
        case "":
        case "ms":
        case "msec":
        case "millis":
        case "millisecond":
        case "milliseconds":
            return TimeUnit.MILLISECONDS;
        case "s":
        case "sec":
        case "second":
        case "seconds":
            return TimeUnit.SECONDS;
        case "m":
        case "min":
        case "minute":
        case "minutes":
            return TimeUnit.MINUTES;
        case "h":
        case "hour":
        case "hours":
            return TimeUnit.HOURS;
        case "d":
        case "day":
        case "days":
            return TimeUnit.DAYS;
        default:
            throw new IllegalFormatException("Unknown time unit: '" + unit + "'");
        }
    }
}
