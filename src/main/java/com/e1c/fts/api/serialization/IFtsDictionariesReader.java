/*
 * Reads a package of several dictionaries.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.dictionaries.IFtsAllDictionaries;

import java.io.InputStream;

public interface IFtsDictionariesReader
{
    IFtsAllDictionaries readDictionaries(InputStream is);
}
