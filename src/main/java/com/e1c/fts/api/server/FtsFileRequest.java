/*
 * A request whose body is a binary file to store in an index, with its attributes (unique key
 * values, path...) taken from the URI query.
 */
package com.e1c.fts.api.server;

import com.e1c.fts.api.model.FtsEvent;

import java.util.Map;

public class FtsFileRequest extends FtsBaseRequest
{
    public String indexName;
    public FtsEvent event;
    @SuppressWarnings("rawtypes")
    public Map attrs;
}
