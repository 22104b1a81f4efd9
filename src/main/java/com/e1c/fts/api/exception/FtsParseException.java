/*
 * A search query could not be parsed; the message is the parser's.
 */
package com.e1c.fts.api.exception;

public class FtsParseException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsParseException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
