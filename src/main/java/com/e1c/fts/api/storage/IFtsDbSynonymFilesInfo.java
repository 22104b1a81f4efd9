/*
 * Where the synonym dictionaries of a database are stored.
 */
package com.e1c.fts.api.storage;

import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;

public interface IFtsDbSynonymFilesInfo
{
    String getSynonymsFilePath(FtsSynonymDictionaryType type);
}
