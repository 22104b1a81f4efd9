/*
 * Services of a database offered to its clients.
 */
package com.e1c.fts.api.core;

import com.e1c.fts.api.cache.IFtsRemoteCache;
import com.e1c.fts.api.dictionaries.IFtsDbDictionariesManager;
import com.e1c.fts.api.search.IFtsTextHighlighter;

public interface IFtsDbUserServices
{
    /**
     * The key/value store that clients of this database share through the server.
     */
    IFtsRemoteCache getCache();

    /**
     * Computes the state of a database and its indices.
     */
    IFtsDbStateProvider getDbStateProvider();

    IFtsDbDictionariesManager getDictionariesManager();

    IFtsTextHighlighter getTextHighlighter();
}
