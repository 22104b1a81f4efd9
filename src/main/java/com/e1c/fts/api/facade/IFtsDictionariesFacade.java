/*
 * Synonym dictionaries of one database.
 */
package com.e1c.fts.api.facade;

import com.e1c.base.funcs.Consumer;
import com.e1c.fts.api.core.IFtsDbName;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.IFtsSynonymEnumeration;
import com.e1c.fts.api.dictionaries.Synonym;

import java.util.List;

public interface IFtsDictionariesFacade extends IFtsDbName
{
    void replaceSynonyms(IFtsSynonymEnumeration synonyms);

    void addSynonyms(IFtsSynonymEnumeration synonyms);

    List<Synonym> findSynonyms(String synonym, FtsSynonymDictionaryType type);

    /** False when the database has no dictionary of the type. */
    boolean readSynonyms(FtsSynonymDictionaryType type, Consumer<IFtsSynonymEnumeration> consumer);

    boolean hasSynonyms(FtsSynonymDictionaryType type);
}
