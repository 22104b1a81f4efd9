// Replacement for the maker's general library (com.e1c.base.server), which no registry serves:
// an HTTP request seen by handlers (URI, verbs, body, handler chain), written from its uses in this project.
package com.e1c.base.server;

import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUri;
import com.e1c.base.net.MimeType;

import java.io.InputStream;

public interface IBaseHttpRequest
{
    IUri getUri();

    IReadList<String> localContextPath();

    String verb(int index);

    IHttpHandler getNextHandler();

    String getRemoteAddr();

    MimeType getMimeType();

    InputStream getInputStream();

    IBaseHttpServer getServer();
}
