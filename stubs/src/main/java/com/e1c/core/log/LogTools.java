// Replacement for the maker's general library (com.e1c.core.log), which no registry serves:
// helpers to find, add and close java.util.logging handlers, written from its uses in this project.
package com.e1c.core.log;

import com.e1c.base.exception.UncheckedError;
import com.e1c.base.funcs.Predicate;

import java.util.function.Supplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

public final class LogTools
{
    private LogTools()
    {
    }

    public static Logger getLogger(String name)
    {
        return Logger.getLogger(name);
    }

    public static int closeHandlers(Logger logger, Predicate<? super Handler> selector)
    {
        int count = 0;
        for (Handler h : logger.getHandlers())
        {
            try
            {
                if (!selector.test(h))
                    continue;
            }
            catch (Exception ex)
            {
                throw UncheckedError.wrapError(ex);
            }
            logger.removeHandler(h);
            h.close();
            count++;
        }
        return count;
    }

    public static synchronized <H extends Handler> H addHandlerIfAbsent(Logger logger, Class<H> cls,
        Supplier<? extends H> factory)
    {
        for (Handler h : logger.getHandlers())
        {
            if (cls.isInstance(h))
                return null;
        }
        H handler = factory.get();
        logger.addHandler(handler);
        return handler;
    }

    public static void closeConsoleHandlers()
    {
        closeHandlers(Logger.getLogger(""), h -> h instanceof ConsoleHandler);
    }

    public static ConsoleHandler findConsoleHandler(Logger logger)
    {
        for (Logger l = logger; l != null; l = l.getParent())
        {
            for (Handler h : l.getHandlers())
            {
                if (h instanceof ConsoleHandler)
                    return (ConsoleHandler) h;
            }
        }
        return null;
    }
}
