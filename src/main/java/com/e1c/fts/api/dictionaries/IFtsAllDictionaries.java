/*
 * All dictionaries of one upload, as a closeable stream of dictionaries.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.base.collection.CloseableEnumeration;

public interface IFtsAllDictionaries extends CloseableEnumeration<IFtsDictionaryEnumeration<?>>
{
}
