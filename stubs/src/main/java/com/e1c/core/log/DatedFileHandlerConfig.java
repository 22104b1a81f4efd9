// Replacement for the maker's general library (com.e1c.core.log), which no registry serves:
// settings of the dated log file handler (folder, date pattern, level), written from its uses in this project.
package com.e1c.core.log;

import java.util.logging.Level;

public class DatedFileHandlerConfig
{
    public String logFolder = "logs";
    public String datePattern = "yyyyMMdd";
    public Level level;

    public static DatedFileHandlerConfig of()
    {
        return new DatedFileHandlerConfig();
    }

    public DatedFileHandlerConfig logFolder(String logFolder)
    {
        this.logFolder = logFolder;
        return this;
    }

    public DatedFileHandlerConfig datePattern(String datePattern)
    {
        this.datePattern = datePattern;
        return this;
    }

    public DatedFileHandlerConfig level(Level level)
    {
        this.level = level;
        return this;
    }
}
