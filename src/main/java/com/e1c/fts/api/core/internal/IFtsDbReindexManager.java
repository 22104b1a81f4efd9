/*
 * Finishes the reindexing of indices that have stayed idle long enough.
 */
package com.e1c.fts.api.core.internal;

import com.e1c.base.collection.IReadList;

public interface IFtsDbReindexManager
{
    /** Names of the indices whose reindex was finished now (they are being merged). */
    IReadList<String> tryFinishReindexing();
}
