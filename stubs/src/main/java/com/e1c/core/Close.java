// Replacement for the maker's general library (com.e1c.core), which no registry serves:
// null-safe helpers that close objects and keep going after failures, written from its uses in this project.
package com.e1c.core;

import com.e1c.base.exception.UncheckedError;

import java.util.Enumeration;
import java.util.concurrent.ExecutorService;

public final class Close
{
    private Close()
    {
    }

    public static void closeAll(Object... items)
    {
        rethrow(closeItems(null, items));
    }

    public static void closeAll(Iterable<?> items)
    {
        rethrow(closeItems(null, items));
    }

    public static void closeAll(Enumeration<?> items)
    {
        rethrow(closeItems(null, items));
    }

    public static void closeOne(Object item)
    {
        rethrow(closeItems(null, item));
    }

    public static void closeOne(Throwable primary, Object item)
    {
        suppress(primary, closeItems(null, item));
    }

    public static void closeOthers(Throwable primary, Object... items)
    {
        suppress(primary, closeItems(null, items));
    }

    private static void suppress(Throwable primary, Throwable error)
    {
        if (error != null && error != primary)
            primary.addSuppressed(error);
    }

    private static void rethrow(Throwable error)
    {
        if (error instanceof Error)
            throw (Error) error;
        if (error != null)
            throw UncheckedError.wrapError(error);
    }

    private static Throwable closeItems(Throwable first, Object item)
    {
        try
        {
            if (item == null)
                return first;
            if (item instanceof AutoCloseable)
                ((AutoCloseable) item).close();
            else if (item instanceof ExecutorService)
                ((ExecutorService) item).shutdown();
            else if (item instanceof Object[])
                for (Object o : (Object[]) item)
                    first = closeItems(first, o);
            else if (item instanceof Iterable)
                for (Object o : (Iterable<?>) item)
                    first = closeItems(first, o);
            else if (item instanceof Enumeration)
                for (Enumeration<?> en = (Enumeration<?>) item; en.hasMoreElements(); )
                    first = closeItems(first, en.nextElement());
        }
        catch (Throwable e)
        {
            if (first == null)
                return e;
            if (first != e)
                first.addSuppressed(e);
        }
        return first;
    }
}
