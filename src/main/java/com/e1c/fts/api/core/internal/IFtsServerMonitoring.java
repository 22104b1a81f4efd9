/*
 * Logs the runtime parameters of the server chosen in the config.
 */
package com.e1c.fts.api.core.internal;

public interface IFtsServerMonitoring
{
    void logParams();
}
