/*
 * A request to put data into a database: the target database and the uploaded body.
 */
package com.e1c.fts.api.server;

import com.e1c.base.net.MimeType;

import java.io.InputStream;

public abstract class FtsBaseRequest
{
    public String dbName;
    public MimeType mimeType;
    public InputStream data;
}
