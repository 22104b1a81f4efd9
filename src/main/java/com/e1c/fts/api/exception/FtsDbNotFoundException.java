/*
 * No database with the given name is registered.
 */
package com.e1c.fts.api.exception;

public class FtsDbNotFoundException extends FtsNotFoundException
{
    private static final long serialVersionUID = 1L;

    public FtsDbNotFoundException(String dbName)
    {
        super(dbName, null, "Database is not found. Db: " + dbName);
    }
}
