// Replacement for the maker's general library (com.e1c.base.exception), which no registry serves:
// an unchecked error for a missing object, written from its uses in this project.
package com.e1c.base.exception;

public class ObjectNotFoundException extends UncheckedError
{
    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message)
    {
        super(message);
    }
}
