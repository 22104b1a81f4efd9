/*
 * Text form of change-log times in URIs and answers: UTC "yyyyMMdd'T'HHmmss.SSS", the same pattern
 * the indexing state file uses.
 */
package com.e1c.fts.client.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.time.IDateTime;
import com.e1c.core.time.DateTime;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class ConvertersForChangeLog
{
    private static final DateTimeFormatter FORMAT =
        DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSS").withZone(ZoneOffset.UTC);

    public static final IDirectConvert<IDateTime, String> DateTimeToText =
        time -> FORMAT.format(Instant.ofEpochMilli(time.toEpochMilli()));

    public static final IDirectConvert<String, IDateTime> DateTimeFromText =
        text -> DateTime.of(Instant.from(FORMAT.parse(text.trim())).toEpochMilli());

    private ConvertersForChangeLog()
    {
    }
}
