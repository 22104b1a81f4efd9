/*
 * Change-log record counts grouped by the record type found with a regex, over a time range.
 */
package com.e1c.fts.api.changes;

import com.e1c.base.time.IDateTime;

import java.util.Map;

public class FtsLogCountsByType
{
    public final Map<String, Long> counts;
    public final long totalCount;
    public final IDateTime fromInclusive;
    public final IDateTime toExclusive;

    public FtsLogCountsByType(Map<String, Long> counts, long totalCount, IDateTime fromInclusive,
        IDateTime toExclusive)
    {
        this.counts = counts;
        this.totalCount = totalCount;
        this.fromInclusive = fromInclusive;
        this.toExclusive = toExclusive;
    }
}
