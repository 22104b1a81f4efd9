/*
 * A closed object (server, database, index, log...) was used.
 */
package com.e1c.fts.api.exception;

public class FtsObjectClosedException extends FtsException
{
    private static final long serialVersionUID = 1L;

    /**
     * Only the simple class name goes into the message; database and index names stay null, so the
     * error info carries neither.
     */
    public FtsObjectClosedException(Class<?> type)
    {
        super("Object '" + type.getSimpleName() + "' is closed.");
    }

    /**
     * Protected, for the database, index and server variants that set the names and message
     * themselves.
     */
    protected FtsObjectClosedException(String dbName, String indexName, String message, Throwable cause)
    {
        super(dbName, indexName, message, cause);
    }
}
