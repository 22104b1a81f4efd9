/*
 * State of an index: documents, segments, sizes in bytes, modes and last update time.
 */
package com.e1c.fts.api.model;

public class FtsIndexState
{
    public String indexName;
    public int numAvailableDocs;
    public int numNewDocs;
    public int segmentCount;
    public int externalRefsCount;
    public long currentIndexSize;
    public long newIndexSize;
    public boolean reindexMode;
    public boolean isIndexFrozen;
    public boolean splitMode;
    public long lastUpdatedTime;
}
