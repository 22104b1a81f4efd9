/*
 * The index files on disk are in a state the server cannot work with.
 */
package com.e1c.fts.api.exception;

public class FtsIndexStateException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsIndexStateException(String dbName, String indexName, String message)
    {
        super(dbName, indexName, message + " Db: " + dbName + ", index: " + indexName, null);
    }
}
