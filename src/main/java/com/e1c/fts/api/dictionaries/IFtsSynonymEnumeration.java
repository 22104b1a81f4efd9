/*
 * A synonym dictionary of one type as a closeable stream of synonym groups.
 */
package com.e1c.fts.api.dictionaries;

import java.util.List;

public interface IFtsSynonymEnumeration extends IFtsDictionaryEnumeration<List<Synonym>>
{
    FtsSynonymDictionaryType getDictionaryType();
}
