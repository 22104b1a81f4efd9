/*
 * The index is busy with another operation and its lock was not obtained.
 */
package com.e1c.fts.api.exception;

public class FtsIndexLockedException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsIndexLockedException(String dbName, String indexName, long timeout, String operation)
    {
        super(dbName, indexName, "Index is locked. Db: " + dbName + ", index: " + indexName
                + ", timeout: " + timeout + " ms, operation: " + operation, null);
    }

    public FtsIndexLockedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
