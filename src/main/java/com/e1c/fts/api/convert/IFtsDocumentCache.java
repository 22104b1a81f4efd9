/*
 * Cache of document attributes keyed by the unique document key.
 */
package com.e1c.fts.api.convert;

import com.e1c.base.funcs.Function;
import com.e1c.base.id.IId;

public interface IFtsDocumentCache
{
    FtsDocCacheEntry get(IId key);

    void evict(IId key);

    FtsDocCacheEntry computeIfAbsent(IId key, Function<IId, FtsDocCacheEntry> loadValue);

    void clear();
}
