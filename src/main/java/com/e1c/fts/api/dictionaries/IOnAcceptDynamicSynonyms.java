/*
 * Called when a database applies a new dynamic synonym dictionary.
 */
package com.e1c.fts.api.dictionaries;

@FunctionalInterface
public interface IOnAcceptDynamicSynonyms
{
    void accept(IWordSynonymsReader synonyms);
}
