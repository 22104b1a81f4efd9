/*
 * Marks the log handlers that write the server's own log files, so they can be found and closed.
 */
package com.e1c.fts.api.log;

public interface IFtsLogFileHandler
{
}
