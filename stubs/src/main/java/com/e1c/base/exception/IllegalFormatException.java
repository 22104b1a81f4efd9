// Replacement for the maker's general library (com.e1c.base.exception), which no registry serves:
// an unchecked error for text in a wrong format, written from its uses in this project.
package com.e1c.base.exception;

public class IllegalFormatException extends UncheckedError
{
    private static final long serialVersionUID = 1L;

    public IllegalFormatException(String message)
    {
        super(message);
    }
}
