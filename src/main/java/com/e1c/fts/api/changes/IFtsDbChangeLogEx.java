/*
 * Change log with reading, writing, statistics, rotation-based cleanup and access to the indexing
 * state and the short/long names of the database.
 */
package com.e1c.fts.api.changes;

import com.e1c.base.collection.ILineList;
import com.e1c.base.time.IDateTime;

import java.util.Enumeration;
import java.util.regex.Pattern;

public interface IFtsDbChangeLogEx extends IFtsDbChangeLog
{
    boolean hasRecords(IDateTime fromInclusive);

    long countRecords(IDateTime fromInclusive);

    ILineList<FtsLogRecord> read(IDateTime fromInclusive, IDateTime toExclusive, int maxCount);

    IFtsDbChangeLog.WriteResults write(Enumeration<FtsLogEvent> events);

    FtsLogCountsByType collectStatistics(Pattern typeRegex, IDateTime fromInclusive, IDateTime toExclusive);

    IDateTime getNextTimeToRemoveLogs();

    int removeOutOfUseLogFiles();

    int removeOldLogFiles();

    boolean itIsTimeToRemoveOldLogFiles();

    boolean removeAllFiles();

    IFtsIndexingState getIndexingState();

    IFtsShortLongNamesRepository getShortLongNamesDict();
}
