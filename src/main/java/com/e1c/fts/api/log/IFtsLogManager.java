/*
 * Gives the common log of the server and the loggers of databases and indices, and removes old
 * log files. The manager in use is reachable through Instance.
 */
package com.e1c.fts.api.log;

import com.e1c.base.log.ILightLog;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public interface IFtsLogManager extends Closeable
{
    /** The manager created last. */
    AtomicReference<IFtsLogManager> Instance = new AtomicReference<>();

    ILightLog getCommonLog();

    IFtsDbLogger getDbLogger(String dbName);

    ILightLog getIndexLogger(String dbName, String indexName);

    /** True when some log file of the database was removed. */
    boolean removeAllLogFiles(String dbName);

    boolean itIsTimeToRemoveOldLogFiles();

    /** Count of the files removed. */
    int removeOldLogFiles();

    @Override
    void close();

    /** Hands the index logger of the current manager to the action; a logging failure is not passed on. */
    static void safeIndexLogger(String dbName, String indexName, Consumer<ILightLog> action)
    {
        IFtsLogManager manager = Instance.get();
        if (manager == null)
            return;
        try
        {
            action.accept(manager.getIndexLogger(dbName, indexName));
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
        }
    }
}
