/*
 * Writes change-log records, log sizes and record counts by type.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.changes.FtsLogCountsByType;
import com.e1c.fts.api.changes.FtsLogRecord;
import com.e1c.fts.api.changes.FtsLogTotalSize;

import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Writes three kinds of change-log output to a stream: records pulled from an enumeration, the
 * log's total size, and record counts by type.
 */
public interface IFtsChangeLogWriter
{
    void writeLogRecords(OutputStream os, Enumeration<FtsLogRecord> records);

    /**
     * bytesFormat decides the text of byte counts; Strict writes the exact number.
     */
    void writeLogTotalSize(OutputStream os, FtsLogTotalSize totalSize, NumBytesFormat bytesFormat);

    void writeLogCountsByType(OutputStream os, FtsLogCountsByType counts);
}
