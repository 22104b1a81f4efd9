// Replacement for the maker's general library (com.e1c.base.exception), which no registry serves:
// an unchecked error that groups several errors, written from its uses in this project.
package com.e1c.base.exception;

import java.util.Collection;

public class AggregateException extends UncheckedError
{
    private static final long serialVersionUID = 1L;

    public AggregateException(Collection<? extends Throwable> errors)
    {
        super(errors.size() + " errors occurred. First: " + errors.iterator().next());
        for (Throwable e : errors)
            addSuppressed(e);
    }

    public static void tryThrowGroup(Collection<? extends Throwable> errors)
    {
        synchronized (errors)
        {
            if (errors.isEmpty())
                return;
            if (errors.size() == 1)
                throw UncheckedError.wrapError(errors.iterator().next());
            throw new AggregateException(errors);
        }
    }
}
