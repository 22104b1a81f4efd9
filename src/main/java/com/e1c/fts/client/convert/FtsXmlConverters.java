/*
 * Text forms of attribute values in the XML format: numbers as Java writes them, booleans as
 * true/false (1/0 read too), dates as ISO-8601 ("2024-01-31", "2024-01-31T10:00:00" read as UTC,
 * or with an offset) or as "20240131".
 */
package com.e1c.fts.client.convert;

import com.e1c.fts.api.model.FtsType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public class FtsXmlConverters
{
    /** Text and Unknown (or no type) keep the text. */
    public Object fromText(FtsType type, String text)
    {
        if (type == null)
            return text;
        String s = text.trim();
        switch (type)
        {
        case Long:
            return java.lang.Long.valueOf(s);
        case Double:
            return java.lang.Double.valueOf(s);
        case Boolean:
            if (s.equalsIgnoreCase("true") || s.equals("1"))
                return java.lang.Boolean.TRUE;
            if (s.equalsIgnoreCase("false") || s.equals("0"))
                return java.lang.Boolean.FALSE;
            throw new IllegalArgumentException("Not a boolean: " + text);
        case Date:
            if (s.matches("\\d{8}"))
                return LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC).toInstant();
            if (s.length() == 10)
                return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
            TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
            return t instanceof OffsetDateTime ? ((OffsetDateTime) t).toInstant() : ((LocalDateTime) t).toInstant(ZoneOffset.UTC);
        default:
            return text;
        }
    }

    /** A date given as a number is taken as epoch milliseconds. */
    public String toText(FtsType type, Object value)
    {
        if (value == null)
            return "";
        if (type == FtsType.Date && value instanceof Number)
            return Instant.ofEpochMilli(((Number) value).longValue()).toString();
        return value.toString();
    }
}
