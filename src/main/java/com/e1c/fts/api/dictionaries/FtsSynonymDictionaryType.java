/*
 * Kind of synonym dictionary: dynamic (applied to queries) or static.
 */
package com.e1c.fts.api.dictionaries;

public enum FtsSynonymDictionaryType
{
    Dynamic,
    Static
}
