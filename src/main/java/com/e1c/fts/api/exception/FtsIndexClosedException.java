/*
 * The index (or its Lucene reader or channel) is closed.
 */
package com.e1c.fts.api.exception;

public class FtsIndexClosedException extends FtsObjectClosedException
{
    private static final long serialVersionUID = 1L;

    public FtsIndexClosedException(String dbName, String indexName, Throwable cause)
    {
        super(dbName, indexName, "Index is closed. Db: " + dbName + ", index: " + indexName, cause);
    }
}
