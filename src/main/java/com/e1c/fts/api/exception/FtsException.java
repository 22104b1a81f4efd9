/*
 * Root of the server's own errors: unchecked, with an optional database and index name that the
 * error info sent to clients carries.
 */
package com.e1c.fts.api.exception;

public class FtsException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    protected String dbName;
    protected String indexName;

    public FtsException(String message)
    {
        super(message);
    }

    public FtsException(String message, Throwable cause)
    {
        super(message, cause);
    }

    protected FtsException(String dbName, String indexName, String message, Throwable cause)
    {
        super(message, cause);
        this.dbName = dbName;
        this.indexName = indexName;
    }

    public FtsException putDbName(String dbName)
    {
        this.dbName = dbName;
        return this;
    }

    public String getDbName()
    {
        return dbName;
    }

    public String getIndexName()
    {
        return indexName;
    }
}
