// Replacement for the maker's general library (com.e1c.base.server), which no registry serves:
// an HTTP response with buffered whole-body writes and error status mapping, written from its uses in this project.
package com.e1c.base.server;

import com.e1c.base.net.MimeType;

import java.io.OutputStream;

public interface IBaseHttpResponse
{
    @FunctionalInterface
    interface IBodyWriter
    {
        void write(OutputStream out) throws Exception;
    }

    void setStatus(int status);

    void setStatus(Throwable error);

    void setContentType(MimeType type);

    void setContentLength(long length);

    OutputStream getOutputStream();

    void writeAllBytes(IBodyWriter writer);

    void writeAllText(String text);

    long writtenBytes();

    Throwable getException();

    void complete();
}
