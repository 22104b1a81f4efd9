/*
 * Tells which indices of a database are being reindexed and idle long enough to finish.
 */
package com.e1c.fts.api.core;

import com.e1c.base.collection.IReadList;
import com.e1c.base.time.Duration;
import com.e1c.meta.UnixMillis;

public interface IFtsDbReindexInfo
{
    IReadList<IFtsIndex> getIndicesInReindexMode(@UnixMillis long currentTime, Duration idleTimeout);
}
