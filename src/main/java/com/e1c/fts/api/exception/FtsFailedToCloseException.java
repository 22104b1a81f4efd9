/*
 * An object could not be closed (in time).
 */
package com.e1c.fts.api.exception;

public class FtsFailedToCloseException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsFailedToCloseException(String message)
    {
        super(message);
    }

    public FtsFailedToCloseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
