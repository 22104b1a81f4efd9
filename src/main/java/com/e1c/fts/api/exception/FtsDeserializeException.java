/*
 * Incoming data could not be read from the exchange format.
 */
package com.e1c.fts.api.exception;

public class FtsDeserializeException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsDeserializeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
