/*
 * Data folders of one index and their switching for reindex and freeze.
 */
package com.e1c.fts.api.storage;

import com.e1c.base.MaybeNew;
import com.e1c.base.io.ICompoundPath;

/**
 * Folders of one index and the switching between them: the active data folder, a new folder, a
 * delta folder, and the freeze state.
 */
public interface IFtsIndexStorage
{
    IFtsIndexFoldersInfo getIndexFolders();

    String getDbName();

    String getIndexName();

    IFtsSchemaStorage getSchemaStorage();

    ICompoundPath getActiveIndexFolder();

    ICompoundPath getNewIndexFolder();

    ICompoundPath getDeltaIndexFolder();

    boolean isDeltaIndexInBackup();

    MaybeNew<ICompoundPath> startReindex();

    boolean isReindexing();

    boolean stopReindex();

    /**
     * Passing FinishReindexFlags.MakeBackup keeps the replaced index data as a backup.
     */
    boolean finishReindex(FinishReindexFlags flags);

    MaybeNew<ICompoundPath> freeze();

    boolean isIndexFrozen();

    boolean unfreeze();

    ICompoundPath backupDeltaIndex();
}
