/*
 * Creates the storage of an index.
 */
package com.e1c.fts.api.storage;

public interface IFtsStorageFactory
{
    IFtsIndexStorage createFtsIndexStorage(IFtsIndexFoldersInfo indexFolders);
}
