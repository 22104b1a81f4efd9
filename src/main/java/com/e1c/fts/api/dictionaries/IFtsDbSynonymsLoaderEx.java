/*
 * Synonyms loader that also knows the database's synonym files and composes custom and common
 * dictionaries.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.fts.api.storage.IFtsDbSynonymFilesInfo;
import com.e1c.meta.ReturnNull;

public interface IFtsDbSynonymsLoaderEx extends IFtsDbSynonymsLoader
{
    IFtsDbSynonymFilesInfo getSynonymFilesInfo();

    @ReturnNull
    IWordSynonymsReader tryLoadSynonyms(FtsSynonymCompositionMode composition, FtsSynonymDictionaryType type);
}
