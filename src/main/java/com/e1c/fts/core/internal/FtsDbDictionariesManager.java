/*
 * Extends the synonym manager with bulk loading of a dictionaries package, which is either read
 * from a stream or passed in already opened. Each synonym dictionary in the package is stored
 * through the parent class, and then that type's synonyms are reloaded and applied at once.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.MustClose;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.IFtsAllDictionaries;
import com.e1c.fts.api.dictionaries.IFtsDbDictionariesManager;
import com.e1c.fts.api.dictionaries.IFtsDbSynonymsLoaderEx;
import com.e1c.fts.api.dictionaries.IFtsDictionaryEnumeration;
import com.e1c.fts.api.dictionaries.IFtsSynonymEnumeration;
import com.e1c.fts.api.dictionaries.IOnAcceptDynamicSynonyms;
import com.e1c.fts.api.serialization.IFtsDictionariesReader;
import com.e1c.fts.api.serialization.IFtsSynonymsReader;
import com.e1c.fts.api.serialization.IFtsSynonymsWriter;

import java.io.InputStream;
import java.util.Objects;

public class FtsDbDictionariesManager extends FtsDbSynonymsManager implements IFtsDbDictionariesManager {
    protected final IFtsDictionariesReader dictionariesReader;

    public FtsDbDictionariesManager(IFtsDbSynonymsLoaderEx synonymsLoader, IFtsSynonymsReader synonymsReader,
            IFtsSynonymsWriter synonymsWriter, FtsDbParams dbParams, IFtsDictionariesReader dictionariesReader,
            IOnAcceptDynamicSynonyms onAccept) {
        super(synonymsLoader, synonymsReader, synonymsWriter, dbParams, onAccept);
        this.dictionariesReader = Objects.requireNonNull(dictionariesReader);
    }

    /**
     * Returns how many synonym dictionaries were processed; entries of other kinds are skipped and
     * not counted, but are still closed by the try-with-resources.
     */
    @Override
    public int saveAndApplyDictionaries(MustClose<IFtsAllDictionaries> dictionaries) {
        int countLoaded = 0;
        int countDynamicSynonyms = 0;
        int countStaticSynonyms = 0;

        try {
            while (dictionaries.obj.hasMoreElements()) {
                try (IFtsDictionaryEnumeration<?> dict = dictionaries.obj.nextElement()) {
                    if (dict instanceof IFtsSynonymEnumeration) {
                        boolean add = false;
                        IFtsSynonymEnumeration synonyms = (IFtsSynonymEnumeration)dict;
                        FtsSynonymDictionaryType type = synonyms.getDictionaryType();
                        // the first dictionary of each type replaces stored synonyms, later ones are added
                        switch (type) {
                            case Dynamic:
                                // The post-increment decides: the first Dynamic dictionary sees 0
                                // and saves, and the second sees 1 and adds. A type that matches
                                // neither case keeps add false and saves.
                                add = countDynamicSynonyms++ > 0;
                                break;
                            case Static:
                                add = countStaticSynonyms++ > 0;
                                break;
                        }
                        if (add) {
                            super.addSynonyms(synonyms);
                        } else {
                            super.saveSynonyms(synonyms);
                        }
                        // Because this reload runs after every dictionary, two Static dictionaries
                        // cause two reloads of the Static set.
                        super.loadAndApplySynonyms(type);
                        countLoaded++;
                    }
                }
            }
        } finally {
            // The whole package is closed even when saving or loading throws, so an interrupted
            // run still releases it.
            dictionaries.close();
        }
        return countLoaded;
    }

    @Override
    public int saveAndApplyDictionaries(InputStream stream) {
        // MustClose.yes hands ownership to the overload above, which closes the reader's result.
        return saveAndApplyDictionaries(MustClose.yes(this.dictionariesReader.readDictionaries(stream)));
    }
}
