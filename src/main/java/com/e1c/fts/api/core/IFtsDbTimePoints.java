/*
 * Activity times of a database, in Unix milliseconds (0 when none yet).
 */
package com.e1c.fts.api.core;

import com.e1c.meta.UnixMillis;

public interface IFtsDbTimePoints
{
    @UnixMillis
    long databaseInitTimePoint();

    @UnixMillis
    long lastUpdatedTimePoint();

    @UnixMillis
    long lastQueryTimePoint();
}
