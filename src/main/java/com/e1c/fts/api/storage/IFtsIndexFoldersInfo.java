/*
 * Folders of one index: active and new data folders, schemas and backups.
 */
package com.e1c.fts.api.storage;

import com.e1c.base.MaybeNew;
import com.e1c.base.io.ICompoundPath;
import com.e1c.meta.ReturnNull;

import java.text.DateFormat;
import java.util.function.Supplier;

/**
 * Names and folders of one index inside its database; plain paths come back as strings, while the
 * index data folders come as ICompoundPath values that are either looked up or made on demand.
 */
public interface IFtsIndexFoldersInfo
{
    String getIndexName();

    String getDbName();

    String getIndexFolder();

    String getSchemasFolder();

    String getBackupFolder();

    Supplier<DateFormat> getDateFormat();

    MaybeNew<ICompoundPath> getOrMakeNewIndexFolder();

    MaybeNew<ICompoundPath> getOrMakeActiveIndexFolder();

    /**
     * May return null, so callers must check the result before using it.
     */
    @ReturnNull
    ICompoundPath getActiveIndexFolder();

    @ReturnNull
    ICompoundPath getNewIndexFolder();
}
