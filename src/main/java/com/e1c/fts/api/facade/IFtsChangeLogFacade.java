/*
 * Change log of one database.
 */
package com.e1c.fts.api.facade;

import com.e1c.base.collection.ILineList;
import com.e1c.base.time.IDateTime;
import com.e1c.fts.api.changes.FtsLogCountsByType;
import com.e1c.fts.api.changes.FtsLogEvent;
import com.e1c.fts.api.changes.FtsLogRecord;
import com.e1c.fts.api.changes.FtsLogTotalSize;
import com.e1c.fts.api.core.IFtsDbName;

import java.util.Enumeration;

public interface IFtsChangeLogFacade extends IFtsDbName
{
    boolean hasRecords(IDateTime fromInclusive);

    long countRecords(IDateTime fromInclusive);

    /**
     * The range is half-open, from fromInclusive up to but not including toExclusive, and maxCount
     * limits how many records come back in one read.
     */
    ILineList<FtsLogRecord> readRecords(IDateTime fromInclusive, IDateTime toExclusive, int maxCount);

    void writeEvents(Enumeration<FtsLogEvent> events);

    IDateTime currentTime();

    IDateTime getNextTimeToRemoveLogs();

    int removeOutOfUseLogFiles();

    FtsLogTotalSize calcLogSizes();

    /**
     * Counts records by type within the same kind of half-open range, taking only the types that
     * the typeRegex pattern selects.
     */
    FtsLogCountsByType collectStatistics(String typeRegex, IDateTime fromInclusive, IDateTime toExclusive);
}
