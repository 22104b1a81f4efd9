// Replacement for the maker's general library (com.e1c.base.exception), which no registry serves:
// the unchecked base error and the wrapping of checked errors, written from its uses in this project.
package com.e1c.base.exception;

public class UncheckedError extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UncheckedError(String message)
    {
        super(message);
    }

    public UncheckedError(Throwable cause)
    {
        super(cause == null ? null : cause.toString(), cause);
    }

    public static RuntimeException wrapError(Throwable error)
    {
        if (error instanceof RuntimeException)
            return (RuntimeException) error;
        if (error instanceof InterruptedException)
            Thread.currentThread().interrupt();
        return new UncheckedError(error);
    }

    public static Throwable unwrapError(Throwable error)
    {
        while (error != null && error.getClass() == UncheckedError.class && error.getCause() != null)
            error = error.getCause();
        return error;
    }
}
