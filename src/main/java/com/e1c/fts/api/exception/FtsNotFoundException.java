/*
 * Something asked for by name (database, index, service, path, file...) does not exist.
 */
package com.e1c.fts.api.exception;

public class FtsNotFoundException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsNotFoundException(String message)
    {
        super(message);
    }

    protected FtsNotFoundException(String dbName, String indexName, String message)
    {
        super(dbName, indexName, message, null);
    }
}
