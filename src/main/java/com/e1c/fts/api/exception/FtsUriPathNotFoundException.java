/*
 * No HTTP handler serves the requested path.
 */
package com.e1c.fts.api.exception;

public class FtsUriPathNotFoundException extends FtsNotFoundException
{
    private static final long serialVersionUID = 1L;

    public FtsUriPathNotFoundException(String path)
    {
        super("Uri path is not found: " + path);
    }
}
