/*
 * Words that are synonyms of each other.
 */
package com.e1c.fts.api.dictionaries;

public class SynonymGroup
{
    protected final Synonym[] synonyms;

    public SynonymGroup(Synonym... synonyms)
    {
        this.synonyms = synonyms;
    }

    public Synonym[] copy()
    {
        return synonyms.clone();
    }
}
