/*
 * Data could not be written in the exchange format.
 */
package com.e1c.fts.api.exception;

public class FtsSerializeException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsSerializeException(String message)
    {
        super(message);
    }
}
