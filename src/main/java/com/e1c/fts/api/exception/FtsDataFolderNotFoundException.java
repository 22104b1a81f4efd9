/*
 * None of the configured root folders can hold database data.
 */
package com.e1c.fts.api.exception;

public class FtsDataFolderNotFoundException extends FtsNotFoundException
{
    private static final long serialVersionUID = 1L;

    public FtsDataFolderNotFoundException()
    {
        super("No data folder is found.");
    }
}
