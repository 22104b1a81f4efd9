/*
 * Parameters a database is registered with: name, language, tokenizer, strictness, expected size
 * and how its synonym dictionaries combine with the common ones.
 */
package com.e1c.fts.api.core;

import com.e1c.fts.api.dictionaries.FtsSynonymCompositionMode;

import java.util.Locale;

public class FtsDbInitParams implements Cloneable
{
    public String dbName;
    /** Null: the configured default language; Locale.ROOT: no language. */
    public Locale locale;
    /** Null: the configured default tokenizer. */
    public FtsTokenizer tokenizer;
    public boolean strictSearch;
    /** Expected size in bytes, -1 when unknown. */
    public long estimatedSize = -1;
    public FtsSynonymCompositionMode dynamicSynonyms = FtsSynonymCompositionMode.UseCommonWithCustom;
    public FtsSynonymCompositionMode staticSynonyms = FtsSynonymCompositionMode.UseOnlyCustom;

    public FtsDbInitParams(String dbName)
    {
        this.dbName = dbName;
    }

    public FtsDbInitParams(FtsDbInitParams src)
    {
        dbName = src.dbName;
        locale = src.locale;
        tokenizer = src.tokenizer;
        strictSearch = src.strictSearch;
        estimatedSize = src.estimatedSize;
        dynamicSynonyms = src.dynamicSynonyms;
        staticSynonyms = src.staticSynonyms;
    }

    @Override
    public FtsDbInitParams clone()
    {
        try
        {
            return (FtsDbInitParams) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
