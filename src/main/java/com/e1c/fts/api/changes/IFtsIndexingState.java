/*
 * Persisted list of the committed indexing points of a database.
 */
package com.e1c.fts.api.changes;

import com.e1c.base.time.IDateTime;

public interface IFtsIndexingState
{
    void commitPoint(IDateTime point);

    int getRecordCount();

    FtsCommittedPoint getLastCommittedPoint();

    FtsCommittedPoint[] getLastCommittedPoints(int count);

    boolean removeState();
}
