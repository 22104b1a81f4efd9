// Replacement for the maker's general library (com.e1c.core.time), which no registry serves:
// the system clock as a time provider, written from its uses in this project.
package com.e1c.core.time;

import com.e1c.base.time.IDateTime;
import com.e1c.base.time.IDateTimeProvider;

public class DateTimeProvider implements IDateTimeProvider
{
    @Override
    public IDateTime currentTime()
    {
        return DateTime.now();
    }
}
