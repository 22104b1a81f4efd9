/*
 * The database is closed; a caller may look it up again and retry.
 */
package com.e1c.fts.api.exception;

public class FtsDatabaseClosedException extends FtsObjectClosedException
{
    private static final long serialVersionUID = 1L;

    public FtsDatabaseClosedException(String dbName)
    {
        super(dbName, null, "Database is closed. Db: " + dbName, null);
    }
}
