// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// synonym dictionary keyed by the analysed terms of each word, written from its uses in this project.
package com.e1c.lucene.query;

import com.e1c.fts.api.dictionaries.FtsWhoseDictionary;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.dictionaries.IWordSynonymsWriter;
import com.e1c.fts.api.dictionaries.Synonym;
import com.e1c.fts.api.dictionaries.SynonymGroup;
import com.e1c.lucene.text.TermReader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class WordSynonymsMap implements IWordSynonymsReader, IWordSynonymsWriter
{
    protected final TermReader termReader;
    protected final Map<String, SynonymGroup> groups = new ConcurrentHashMap<>();
    protected volatile FtsWhoseDictionary whose = FtsWhoseDictionary.Unknown;

    public WordSynonymsMap(TermReader termReader)
    {
        this.termReader = Objects.requireNonNull(termReader);
    }

    public synchronized void joinSynonyms(List<Synonym> group, Function<Synonym, String> toText)
    {
        Map<String, Synonym> words = new LinkedHashMap<>();
        for (Synonym s : group)
        {
            String key = keyOf(getNormalizedKey(toText.apply(s)));
            if (key.isEmpty())
                continue;
            SynonymGroup old = groups.get(key);
            if (old != null)
            {
                for (Synonym o : old.copy())
                    words.putIfAbsent(keyOf(getNormalizedKey(toText.apply(o))), o);
            }
            words.putIfAbsent(key, s);
        }
        SynonymGroup joined = new SynonymGroup(words.values().toArray(new Synonym[0]));
        for (String key : words.keySet())
            groups.put(key, joined);
    }

    @Override
    public String[] getNormalizedKey(String word)
    {
        return termReader.readTerms(word);
    }

    @Override
    public SynonymGroup findSynonyms(String[] key)
    {
        return groups.get(keyOf(key));
    }

    @Override
    public FtsWhoseDictionary whoseDict()
    {
        return whose;
    }

    @Override
    public void whoseDict(FtsWhoseDictionary whose)
    {
        this.whose = Objects.requireNonNull(whose);
    }

    protected static String keyOf(String[] terms)
    {
        return String.join(" ", terms);
    }
}
