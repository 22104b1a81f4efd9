/*
 * Size of the log and index files of one rotation point of the change log.
 */
package com.e1c.fts.api.changes;

import com.e1c.base.time.IDateTime;

public class FtsLogFileSize
{
    public final IDateTime timePoint;
    public final long size;

    public FtsLogFileSize(IDateTime timePoint, long size)
    {
        this.timePoint = timePoint;
        this.size = size;
    }
}
