/*
 * A request whose body is a packaged (serialized) Lucene index to add to an existing index.
 */
package com.e1c.fts.api.server;

public class FtsDeltaIndexRequest extends FtsBaseRequest
{
    public String indexName;
}
