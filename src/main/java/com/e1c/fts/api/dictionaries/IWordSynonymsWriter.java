/*
 * A synonym dictionary that can be marked with its origin.
 */
package com.e1c.fts.api.dictionaries;

public interface IWordSynonymsWriter
{
    void whoseDict(FtsWhoseDictionary whose);
}
