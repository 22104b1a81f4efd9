/*
 * Synonyms manager that also saves and applies a whole dictionaries package.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.base.MustClose;

import java.io.InputStream;

public interface IFtsDbDictionariesManager extends IFtsDbSynonymsManager
{
    int saveAndApplyDictionaries(MustClose<IFtsAllDictionaries> dictionaries);

    int saveAndApplyDictionaries(InputStream stream);
}
