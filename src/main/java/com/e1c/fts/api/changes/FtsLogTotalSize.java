/*
 * Total size of the change-log files over a range of rotation points, with each point's size.
 */
package com.e1c.fts.api.changes;

import com.e1c.base.time.IDateTime;

import java.util.List;

public class FtsLogTotalSize
{
    public final long totalSize;
    public final List<FtsLogFileSize> files;
    public final IDateTime from;
    public final IDateTime to;

    public FtsLogTotalSize(long totalSize, List<FtsLogFileSize> files, IDateTime from, IDateTime to)
    {
        this.totalSize = totalSize;
        this.files = files;
        this.from = from;
        this.to = to;
    }
}
