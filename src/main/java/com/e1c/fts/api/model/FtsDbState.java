/*
 * State of a database: its parameters, totals over its indices and the state of each index.
 */
package com.e1c.fts.api.model;

import com.e1c.fts.api.core.FtsDbParams;

public class FtsDbState
{
    public FtsDbParams dbParams;
    public long lastUpdatedTime;
    public long numAvailableDocs;
    public long totalSizeInBytes;
    public int countReindexMode;
    public FtsIndexState[] indices = new FtsIndexState[0];
}
