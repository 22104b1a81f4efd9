// Replacement for the maker's general library (com.e1c.core.log), which no registry serves:
// the default one-line log record format with stack traces, written from its uses in this project.
package com.e1c.core.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class DefaultFormatter extends Formatter
{
    protected static final DefaultFormatter instance = new DefaultFormatter();
    public static final Supplier<DefaultFormatter> Instance = () -> instance;

    protected static final DateTimeFormatter timeFormat =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    @Override
    public String format(LogRecord record)
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append(timeFormat.format(Instant.ofEpochMilli(record.getMillis())))
            .append(' ').append(record.getLevel().getName())
            .append(" [").append(Thread.currentThread().getName()).append("] ");
        if (record.getLoggerName() != null)
            sb.append(record.getLoggerName()).append(": ");
        sb.append(formatMessage(record))
            .append(System.lineSeparator());
        if (record.getThrown() != null)
        {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
