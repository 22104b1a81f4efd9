/*
 * The database holds no index with the given name.
 */
package com.e1c.fts.api.exception;

public class FtsIndexNotFoundException extends FtsNotFoundException
{
    private static final long serialVersionUID = 1L;

    public FtsIndexNotFoundException(String dbName, String indexName)
    {
        super(dbName, indexName, "Index is not found. Db: " + dbName + ", index: " + indexName);
    }
}
