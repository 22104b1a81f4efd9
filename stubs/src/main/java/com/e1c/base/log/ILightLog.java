// Replacement for the maker's general library (com.e1c.base.log), which no registry serves:
// a small logging facade with lazy messages, written from its uses in this project.
package com.e1c.base.log;

import java.util.function.Supplier;
import java.util.logging.Level;

public interface ILightLog
{
    boolean isLoggable(Level level);

    void log(Level level, String msg, Throwable error);

    default void log(Level level, Supplier<String> msg, Throwable error)
    {
        if (isLoggable(level))
            log(level, msg.get(), error);
    }

    default void trace(String msg)
    {
        log(Level.FINER, msg, null);
    }

    default void trace(Supplier<String> msg)
    {
        log(Level.FINER, msg, null);
    }

    default void info(String msg)
    {
        log(Level.INFO, msg, null);
    }

    default void info(Supplier<String> msg)
    {
        log(Level.INFO, msg, null);
    }

    default void warn(String msg)
    {
        log(Level.WARNING, msg, null);
    }

    default void warn(Supplier<String> msg)
    {
        log(Level.WARNING, msg, null);
    }

    default void error(String msg)
    {
        log(Level.SEVERE, msg, null);
    }

    default void error(Supplier<String> msg)
    {
        log(Level.SEVERE, msg, null);
    }

    default void error(Throwable error)
    {
        log(Level.SEVERE, String.valueOf(error), error);
    }

    default void error(String msg, Throwable error)
    {
        log(Level.SEVERE, msg, error);
    }
}
