/*
 * One dictionary read from an upload, as a closeable stream of its entries.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.base.collection.CloseableEnumeration;

public interface IFtsDictionaryEnumeration<T> extends CloseableEnumeration<T>
{
}
