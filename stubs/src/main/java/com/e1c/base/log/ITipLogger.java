// Replacement for the maker's general library (com.e1c.base.log), which no registry serves:
// an append-only record log with unique increasing time points in rotated files, written from its uses in this project.
package com.e1c.base.log;

import com.e1c.base.io.ICompoundPath;
import com.e1c.base.time.IDateTime;

import java.io.Closeable;
import java.util.Enumeration;
import java.util.function.Consumer;

public interface ITipLogger extends Closeable
{
    IDateTime currentTime();

    IFileRotationPolicy getRotationPolicy();

    WriteResult write(Enumeration<String> records);

    void forEach(IDateTime fromInclusive, IDateTime toExclusive, int maxCount, Consumer<LogRecord> action);

    boolean hasRecords(IDateTime fromInclusive);

    long countRecords(IDateTime fromInclusive);

    Iterable<LogFilesAtPoint> listAllExistingFiles();

    Iterable<LogFilesAtPoint> listAllExistingFiles(IDateTime fromInclusive, IDateTime toInclusive);

    @Override
    void close();

    void close(Runnable whileClosed);

    interface IFileRotationPolicy
    {
        IDateTime beginOfPeriod(IDateTime time);

        IDateTime nextRotatedFileTime(IDateTime time);

        IDateTime prevRotatedFileTime(IDateTime time, int count);
    }

    class LogRecord
    {
        public final IDateTime time;
        public final String text;

        public LogRecord(IDateTime time, String text)
        {
            this.time = time;
            this.text = text;
        }
    }

    class LogFilesAtPoint
    {
        public final IDateTime timePoint;
        public final ICompoundPath logFilePath;
        public final ICompoundPath idxFilePath;

        public LogFilesAtPoint(IDateTime timePoint, ICompoundPath logFilePath, ICompoundPath idxFilePath)
        {
            this.timePoint = timePoint;
            this.logFilePath = logFilePath;
            this.idxFilePath = idxFilePath;
        }
    }

    class WriteResult
    {
        public final long countRecords;
        public final long waitTime;

        public WriteResult(long countRecords, long waitTime)
        {
            this.countRecords = countRecords;
            this.waitTime = waitTime;
        }
    }
}
