/*
 * One event to append to the change log: its type and text.
 */
package com.e1c.fts.api.changes;

public class FtsLogEvent
{
    public final FtsLogEventType type;
    public final String record;

    public FtsLogEvent(FtsLogEventType type, String record)
    {
        this.type = type;
        this.record = record;
    }
}
