/*
 * File-based, time-rotated log of the change events of one database.
 */
package com.e1c.fts.api.changes;

import com.e1c.base.io.ICompoundPath;
import com.e1c.base.time.IDateTime;

import java.util.List;

public interface IFtsDbChangeLog
{
    /**
     * Reports the total size of the change-log files over a range of rotation points, along with
     * the size of each point's files.
     */
    FtsLogTotalSize calcLogSizes();

    /**
     * Mutable counters returned by the write of the extended change log; the fields are public and
     * not final, so the writer fills them in.
     */
    class WriteResults
    {
        public long countRecords;
        public long waitTime;
    }

    /**
     * Result of a log cleanup; each affected path lands in either removedFiles or
     * failedToRemoveFiles.
     */
    class RemoveFilesResult
    {
        public final List<ICompoundPath> removedFiles;
        public final List<ICompoundPath> failedToRemoveFiles;
        public final IDateTime fromInclusive;
        /**
         * Both bounds of this range are inclusive, unlike the exclusive upper bound used by reads
         * and statistics.
         */
        public final IDateTime toInclusive;

        public RemoveFilesResult(List<ICompoundPath> removedFiles, List<ICompoundPath> failedToRemoveFiles,
            IDateTime fromInclusive, IDateTime toInclusive)
        {
            this.removedFiles = removedFiles;
            this.failedToRemoveFiles = failedToRemoveFiles;
            this.fromInclusive = fromInclusive;
            this.toInclusive = toInclusive;
        }
    }
}
