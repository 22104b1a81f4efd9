// Replacement for the maker's general library (com.e1c.core.time), which no registry serves:
// ISO 8601 date formats, new per call since java.text formats are not thread-safe, written from its uses in this project.
package com.e1c.core.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DateFormat_Iso8601
{
    private DateFormat_Iso8601()
    {
    }

    public static DateFormat shortStd()
    {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    }

    public static DateFormat longExt()
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    }
}
