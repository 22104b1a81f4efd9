/*
 * An index that hands out its current Lucene searchers; each reference must be closed after use.
 */
package com.e1c.fts.api.search.internal;

import com.e1c.base.ISharedRef;

public interface IFtsSearcherProvider
{
    ISharedRef<?>[] getSearchers();
}
