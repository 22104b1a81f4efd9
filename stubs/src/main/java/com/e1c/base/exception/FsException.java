// Replacement for the maker's general library (com.e1c.base.exception), which no registry serves:
// an unchecked file-system error, written from its uses in this project.
package com.e1c.base.exception;

public class FsException extends IoException
{
    private static final long serialVersionUID = 1L;

    public FsException(String message)
    {
        super(message);
    }

    public FsException(Throwable cause)
    {
        super(cause);
    }
}
