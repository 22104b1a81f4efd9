/*
 * Not thrown: records a stack trace (where something happened) to be shown later as a cause.
 */
package com.e1c.fts.api.exception;

public class FtsSavedStackTraceException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsSavedStackTraceException(String message)
    {
        super(message);
    }
}
