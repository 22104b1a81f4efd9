// Replacement for the maker's general library (com.e1c.base.log), which no registry serves:
// access to the java.util.logging logger behind a log, written from its uses in this project.
package com.e1c.base.log;

import java.util.logging.Logger;

public interface IJavaLogger
{
    Logger getJavaLogger();
}
