package com.e1c.fts.api.dictionaries;

/**
 * Dynamic synonyms apply to queries at once; static ones are built into the index.
 */
public enum FtsSynonymDictionaryType
{
	Dynamic,
	Static
}
