// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// a synonym dictionary without words, written from its uses in this project.
package com.e1c.lucene.query;

import com.e1c.fts.api.dictionaries.FtsWhoseDictionary;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.dictionaries.SynonymGroup;

import java.util.Locale;

public final class WordSynonymsEmpty implements IWordSynonymsReader
{
    public static final WordSynonymsEmpty Instance = new WordSynonymsEmpty();

    private WordSynonymsEmpty()
    {
    }

    @Override
    public String[] getNormalizedKey(String word)
    {
        String key = word.trim().toLowerCase(Locale.ROOT);
        return key.isEmpty() ? new String[0] : key.split("\\s+");
    }

    @Override
    public SynonymGroup findSynonyms(String[] key)
    {
        return null;
    }

    @Override
    public FtsWhoseDictionary whoseDict()
    {
        return FtsWhoseDictionary.Unknown;
    }
}
