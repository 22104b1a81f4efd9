// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// two synonym dictionaries, the first one taking precedence, written from its uses in this project.
package com.e1c.lucene.query;

import com.e1c.fts.api.dictionaries.FtsWhoseDictionary;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.dictionaries.SynonymGroup;

import java.util.Objects;

public class WordSynonymsComposition implements IWordSynonymsReader
{
    protected final IWordSynonymsReader first;
    protected final IWordSynonymsReader second;

    public WordSynonymsComposition(IWordSynonymsReader first, IWordSynonymsReader second)
    {
        this.first = Objects.requireNonNull(first);
        this.second = Objects.requireNonNull(second);
    }

    @Override
    public String[] getNormalizedKey(String word)
    {
        return first.getNormalizedKey(word);
    }

    @Override
    public SynonymGroup findSynonyms(String[] key)
    {
        SynonymGroup group = first.findSynonyms(key);
        return group != null ? group : second.findSynonyms(key);
    }

    @Override
    public FtsWhoseDictionary whoseDict()
    {
        return FtsWhoseDictionary.CommonWithCustom;
    }
}
