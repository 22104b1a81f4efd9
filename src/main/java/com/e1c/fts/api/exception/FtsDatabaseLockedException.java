/*
 * The database lock was not obtained within the timeout.
 */
package com.e1c.fts.api.exception;

public class FtsDatabaseLockedException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsDatabaseLockedException(String dbName, long timeout, String operation)
    {
        super(dbName, null, "Database is locked. Db: " + dbName + ", timeout: " + timeout
                + " ms, operation: " + operation, null);
    }
}
