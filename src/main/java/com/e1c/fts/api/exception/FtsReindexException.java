/*
 * Reindexing cannot start, finish or coexist with the requested operation.
 */
package com.e1c.fts.api.exception;

public class FtsReindexException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsReindexException(String dbName, String indexName, String message)
    {
        super(dbName, indexName, message + " Db: " + dbName + ", index: " + indexName, null);
    }
}
