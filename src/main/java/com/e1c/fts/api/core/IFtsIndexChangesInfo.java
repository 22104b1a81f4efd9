/*
 * Change activity of an index, times in Unix milliseconds (0 when none yet).
 */
package com.e1c.fts.api.core;

import com.e1c.meta.UnixMillis;

public interface IFtsIndexChangesInfo
{
    @UnixMillis
    long lastUpdatedTimePoint();

    @UnixMillis
    long lastAddedDocumentsTimePoint();

    /** Count of documents added, updated or deleted since the index was opened. */
    long getCountRuntimeChanges();
}
