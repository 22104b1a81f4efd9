/*
 * A mandatory section is missing from the configuration file.
 */
package com.e1c.fts.api.exception;

public class FtsConfigSectionNotFoundException extends FtsNotFoundException
{
    private static final long serialVersionUID = 1L;

    public FtsConfigSectionNotFoundException(String section, String filePath)
    {
        super("Config section '" + section + "' is not found in file: " + filePath);
    }
}
