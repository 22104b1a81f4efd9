/*
 * The documents of a docset as a closeable stream; an element may be null (a dropped document).
 */
package com.e1c.fts.api.model;

import com.e1c.base.collection.CloseableEnumeration;

public interface IFtsDocEnumeration extends CloseableEnumeration<FtsDocument>
{
}
