/*
 * Creates an index object over its folders.
 */
package com.e1c.fts.api.core;

import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;

public interface IFtsIndexFactory
{
    IFtsIndex createFtsIndex(IFtsIndexFoldersInfo indexFolders);
}
