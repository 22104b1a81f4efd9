/*
 * One full-text index of a database: its schemas, indexer, state, read mode and warm-up.
 */
package com.e1c.fts.api.core;

import com.e1c.base.log.ILightLog;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.fts.api.model.FtsIndexState;

public interface IFtsIndex
{
    String getIndexName();

    IFtsIndexSchemas getSchemas();

    ILightLog getLogger();

    IFtsIndexer getIndexer();

    IFtsIndexChangesInfo getChangesInfo();

    FtsIndexState getIndexState(CalcStateFlags flags);

    /** Reopens the index files for reading only when allowed; false when not switched. */
    boolean trySetReadMode();

    boolean isReadMode();

    /** Opens the index if it is not open; calling it again does nothing. */
    void open();

    /** Closes the index and deletes its files. */
    void removeIndex();

    /** Pre-reads the given percent of the index files; false when it could not be done now. */
    boolean tryWarmUp(int percent);

    IFtsDocumentCache getDocumentCache();
}
