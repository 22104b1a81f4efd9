/*
 * Folders of one database: its own, its indices, logs and those of its services.
 */
package com.e1c.fts.api.storage;

import com.e1c.base.collection.ILineList;
import com.e1c.base.io.IFileNameEncoder;

public interface IFtsDbFoldersInfo
{
    String getDbName();

    String getDbFolder();

    boolean isCustomDbPath();

    String getLogFolder();

    /** Folder of the service given by its interface; UnsupportedOperationException for others. */
    String getServiceFolder(Class<?> serviceType);

    String getIndicesFolder();

    ILineList<String> listIndexNames();

    IFtsIndexFoldersInfo getIndexFolders(String indexName);

    IFileNameEncoder getFnEncoder();
}
