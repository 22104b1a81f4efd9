/*
 * A setting or stored configuration value is invalid.
 */
package com.e1c.fts.api.exception;

public class FtsInvalidConfigurationException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsInvalidConfigurationException(String message)
    {
        super(message);
    }
}
