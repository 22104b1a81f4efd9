/*
 * Logger of one database (and of its indices), possibly writing to files of its own.
 */
package com.e1c.fts.api.log;

import com.e1c.base.log.ILightLog;

import java.io.Closeable;

public interface IFtsDbLogger extends Closeable
{
    ILightLog getDbLogger();

    /** Logger whose messages are prefixed with the index name. */
    ILightLog getIndexLogger(String indexName);

    /** True when some log file was removed. */
    boolean removeAllLogFiles();

    @Override
    void close();
}
