/*
 * Files of one database: its folders, info file, index folders and dictionaries.
 */
package com.e1c.fts.api.storage;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;

public interface IFtsDbFilesInfo extends IFtsDbSynonymFilesInfo
{
    String getDbName();

    IFtsDbFoldersInfo getDbFolders();

    String getDbInfoFilePath();

    boolean hasIndices();

    boolean hasDictionaries();

    ILineList<String> getIndexNames();

    /** isNew is true when the index folder does not exist yet. */
    MaybeNew<IFtsIndexFoldersInfo> getIndexFolders(String indexName);
}
