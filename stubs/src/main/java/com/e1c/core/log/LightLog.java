// Replacement for the maker's general library (com.e1c.core.log), which no registry serves:
// the light log over a java.util.logging logger, written from its uses in this project.
package com.e1c.core.log;

import com.e1c.base.log.IJavaLogger;
import com.e1c.base.log.ILightLog;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LightLog implements ILightLog, IJavaLogger
{
    protected final Logger logger;

    public LightLog(Logger logger)
    {
        this.logger = Objects.requireNonNull(logger);
    }

    @Override
    public Logger getJavaLogger()
    {
        return logger;
    }

    public String getName()
    {
        return logger.getName();
    }

    @Override
    public boolean isLoggable(Level level)
    {
        return logger.isLoggable(level);
    }

    @Override
    public void log(Level level, String msg, Throwable error)
    {
        logger.log(level, msg, error);
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
