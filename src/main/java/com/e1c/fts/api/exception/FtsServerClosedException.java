/*
 * The server is closed.
 */
package com.e1c.fts.api.exception;

public class FtsServerClosedException extends FtsObjectClosedException
{
    private static final long serialVersionUID = 1L;

    public FtsServerClosedException()
    {
        // No database or index applies here, so both names stay null and no cause is attached.
        super(null, null, "Server is closed.", null);
    }
}
