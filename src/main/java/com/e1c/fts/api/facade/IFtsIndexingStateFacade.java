/*
 * Committed indexing points of one database.
 */
package com.e1c.fts.api.facade;

import com.e1c.base.time.IDateTime;
import com.e1c.fts.api.changes.FtsCommittedPoint;
import com.e1c.fts.api.core.IFtsDbName;

public interface IFtsIndexingStateFacade extends IFtsDbName
{
    void commitPoint(IDateTime point);

    int getRecordCount();

    /**
     * Reads back the most recent committed points as an array; the count argument sets how many
     * are asked for.
     */
    FtsCommittedPoint[] getLastCommittedPoints(int count);
}
