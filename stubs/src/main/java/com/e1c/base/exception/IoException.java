// Replacement for the maker's general library (com.e1c.base.exception), which no registry serves:
// an unchecked input/output error, written from its uses in this project.
package com.e1c.base.exception;

public class IoException extends UncheckedError
{
    private static final long serialVersionUID = 1L;

    public IoException(String message)
    {
        super(message);
    }

    public IoException(Throwable cause)
    {
        super(cause);
    }
}
