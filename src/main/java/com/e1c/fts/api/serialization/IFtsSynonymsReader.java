/*
 * Reads a synonym dictionary.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.dictionaries.IFtsSynonymEnumeration;

import java.io.InputStream;

/**
 * Reads a synonym dictionary from a stream into an IFtsSynonymEnumeration, the type
 * IFtsSynonymsWriter takes.
 */
public interface IFtsSynonymsReader
{
    IFtsSynonymEnumeration readSynonyms(InputStream is);
}
