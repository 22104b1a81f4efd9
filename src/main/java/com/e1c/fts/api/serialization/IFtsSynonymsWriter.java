/*
 * Writes a synonym dictionary.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.dictionaries.IFtsSynonymEnumeration;

import java.io.OutputStream;

/**
 * Writes the synonyms of an IFtsSynonymEnumeration to a stream; IFtsSynonymsReader returns the
 * same type.
 */
public interface IFtsSynonymsWriter
{
    void writeSynonyms(OutputStream os, IFtsSynonymEnumeration synonyms);
}
