/*
 * Keeps the synonym dictionaries applied to a database and stores their files.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.base.funcs.Consumer;
import com.e1c.meta.ReturnNull;

import java.io.InputStream;

public interface IFtsDbSynonymsManager
{
    /**
     * May give null, as the annotation marks; callers of this and of the static getter below must
     * check for it.
     */
    @ReturnNull
    IWordSynonymsReader getAppliedDynamicSynonyms();

    @ReturnNull
    IWordSynonymsReader getAppliedStaticSynonyms();

    boolean hasSynonyms(FtsSynonymDictionaryType type);

    /**
     * Overload that also takes a composition mode, which chooses how custom and common
     * dictionaries are combined before they are applied.
     */
    boolean loadAndApplySynonyms(FtsSynonymCompositionMode composition, FtsSynonymDictionaryType type);

    boolean loadAndApplySynonyms(FtsSynonymDictionaryType type);

    /**
     * Returns the type of the dictionary that was saved.
     */
    FtsSynonymDictionaryType saveSynonyms(IFtsSynonymEnumeration synonyms);

    FtsSynonymDictionaryType saveSynonyms(InputStream stream);

    FtsSynonymDictionaryType addSynonyms(IFtsSynonymEnumeration synonyms);

    boolean readSynonyms(FtsSynonymDictionaryType type, Consumer<IFtsSynonymEnumeration> consumer);
}
