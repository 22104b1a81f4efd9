/*
 * A database folder is already opened by another database object; the cause shows where.
 */
package com.e1c.fts.api.exception;

public class FtsDbAlreadyOpenedException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsDbAlreadyOpenedException(String message, Throwable openedAt)
    {
        super(message, openedAt);
    }
}
