/*
 * Parses synonym dictionaries with the analyzers of one database.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.fts.api.core.IFtsDbSelectedSettings;

import java.io.InputStream;

public interface IFtsDbSynonymsLoader
{
    IFtsDbSelectedSettings getSelectedSettings();

    IWordSynonymsReader loadSynonyms(InputStream xmlFileStream);

    IWordSynonymsReader loadSynonyms(String xmlFilePath);
}
