/*
 * The configuration file does not exist at the given path.
 */
package com.e1c.fts.api.exception;

public class FtsConfigFileNotFoundException extends FtsNotFoundException
{
    private static final long serialVersionUID = 1L;

    public FtsConfigFileNotFoundException(String path)
    {
        super("Config file is not found: " + path);
    }
}
