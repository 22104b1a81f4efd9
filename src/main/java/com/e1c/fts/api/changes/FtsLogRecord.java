/*
 * One record read back from the change log.
 */
package com.e1c.fts.api.changes;

import com.e1c.base.time.IDateTime;

public class FtsLogRecord
{
    public final IDateTime time;
    public final FtsLogEventType type;
    public final String text;

    public FtsLogRecord(IDateTime time, FtsLogEventType type, String text)
    {
        this.time = time;
        this.type = type;
        this.text = text;
    }
}
