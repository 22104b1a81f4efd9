/*
 * Forced merging of the indices of one database, started when the database has been idle long enough.
 */
package com.e1c.fts.api.core.internal;

import com.e1c.base.Explicit;
import com.e1c.base.collection.IReadList;
import com.e1c.meta.UnixMillis;

public interface IFtsDbMergeManager
{
    /** Starts a background merge of all indices; false when it is not the time or one is running. */
    boolean forceMerge(Explicit explicit);

    boolean forceMerge(Explicit explicit, IReadList<String> indexNames);

    boolean isTimeToStartMerge(@UnixMillis long time, Explicit explicit);

    boolean isForceMergeRunning();

    @UnixMillis
    long getLastTaskEndTime();
}
