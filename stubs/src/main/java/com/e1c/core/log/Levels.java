// Replacement for the maker's general library (com.e1c.core.log), which no registry serves:
// parsing of java.util.logging levels by name, written from its uses in this project.
package com.e1c.core.log;

import com.e1c.core.text.parsers.Parser;

import java.util.logging.Level;

public final class Levels
{
    private Levels()
    {
    }

    public static Parser<Level> tryParser(Level defValue)
    {
        return new Parser<>(defValue, Levels::parse);
    }

    public static Level parse(String name)
    {
        switch (name.trim().toUpperCase())
        {
            case "TRACE":
                return Level.FINER;
            case "DEBUG":
                return Level.FINE;
            case "WARN":
                return Level.WARNING;
            case "ERROR":
            case "FATAL":
                return Level.SEVERE;
            default:
                return Level.parse(name.trim().toUpperCase());
        }
    }
}
