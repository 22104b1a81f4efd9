/*
 * Process-wide cache of the common synonym dictionaries, parsed by the asking database's loader.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.meta.ReturnNull;

public interface IFtsCommonSynonyms
{
    @ReturnNull
    IWordSynonymsReader tryGetSynonyms(FtsSynonymDictionaryType type, IFtsDbSynonymsLoader loader);
}
