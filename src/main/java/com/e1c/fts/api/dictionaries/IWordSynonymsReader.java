/*
 * Looks up the synonym group of a word; keys are the word's terms as the dictionary normalizes them.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.meta.ReturnNull;

public interface IWordSynonymsReader
{
    String[] getNormalizedKey(String word);

    @ReturnNull
    SynonymGroup findSynonyms(String[] key);

    FtsWhoseDictionary whoseDict();
}
