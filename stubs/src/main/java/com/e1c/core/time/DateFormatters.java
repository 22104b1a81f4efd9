// Replacement for the maker's general library (com.e1c.core.time), which no registry serves:
// per-thread date formats cached by pattern, written from its uses in this project.
package com.e1c.core.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class DateFormatters
{
    private static final Map<String, ThreadLocal<DateFormat>> formats = new ConcurrentHashMap<>();

    private DateFormatters()
    {
    }

    public static Supplier<DateFormat> get(String pattern)
    {
        return formats.computeIfAbsent(pattern, p -> ThreadLocal.withInitial(() -> new SimpleDateFormat(p)))::get;
    }
}
