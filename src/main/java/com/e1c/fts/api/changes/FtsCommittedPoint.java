/*
 * One committed indexing point of the change log: the point indexed up to and when it was committed.
 */
package com.e1c.fts.api.changes;

import com.e1c.base.time.IDateTime;

public class FtsCommittedPoint
{
    public final IDateTime indexedPoint;
    public final IDateTime commitTime;

    public FtsCommittedPoint(IDateTime indexedPoint, IDateTime commitTime)
    {
        this.indexedPoint = indexedPoint;
        this.commitTime = commitTime;
    }
}
