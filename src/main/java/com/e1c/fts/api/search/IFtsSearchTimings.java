/*
 * When a searcher last ran a query.
 */
package com.e1c.fts.api.search;

import com.e1c.meta.UnixMillis;

public interface IFtsSearchTimings
{
    /** 0 before the first search. */
    @UnixMillis
    long lastQueryTimePoint();
}
