/*
 * Changing the index (adding a delta index, deleting documents) failed.
 */
package com.e1c.fts.api.exception;

public class FtsUpdateIndexFailedException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsUpdateIndexFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
