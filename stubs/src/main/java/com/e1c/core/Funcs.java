// Replacement for the maker's general library (com.e1c.core), which no registry serves:
// helpers that run several actions whatever fails, written from its uses in this project.
package com.e1c.core;

import com.e1c.base.exception.UncheckedError;

public final class Funcs
{
    private Funcs()
    {
    }

    public static void callAll(Runnable... actions)
    {
        Throwable first = null;
        for (Runnable action : actions)
        {
            try
            {
                action.run();
            }
            catch (Throwable e)
            {
                if (first == null)
                    first = e;
                else
                    first.addSuppressed(e);
            }
        }
        if (first instanceof Error)
            throw (Error) first;
        if (first != null)
            throw UncheckedError.wrapError(first);
    }
}
