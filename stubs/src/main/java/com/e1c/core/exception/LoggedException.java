// Replacement for the maker's general library (com.e1c.core.exception), which no registry serves:
// a marker, added as a suppressed exception, that an error has already been logged, written from its uses in this project.
package com.e1c.core.exception;

public final class LoggedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private LoggedException()
    {
        super("The error has been logged.", null, false, false);
    }

    public static boolean has(Throwable ex)
    {
        for (Throwable e = ex; e != null; e = e.getCause() == e ? null : e.getCause())
        {
            for (Throwable s : e.getSuppressed())
            {
                if (s instanceof LoggedException)
                    return true;
            }
        }
        return false;
    }

    public static <T extends Throwable> T set(T ex)
    {
        if (!has(ex))
            ex.addSuppressed(new LoggedException());
        return ex;
    }
}
