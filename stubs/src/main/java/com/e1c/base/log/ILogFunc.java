// Replacement for the maker's general library (com.e1c.base.log), which no registry serves:
// one log level's output as a function of a lazy message, written from its uses in this project.
package com.e1c.base.log;

import java.util.function.Supplier;

@FunctionalInterface
public interface ILogFunc
{
    void log(Supplier<String> msg);
}
