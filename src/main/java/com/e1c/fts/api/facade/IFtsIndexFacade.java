/*
 * Indexing in one database: documents, reindex, removal, freezing.
 */
package com.e1c.fts.api.facade;

import com.e1c.fts.api.core.IFtsDbName;
import com.e1c.fts.api.model.FtsDocset;

public interface IFtsIndexFacade extends IFtsDbName
{
    void index(FtsDocset docset);

    void startReindex(String indexName);

    void finishReindex(String indexName);

    void remove(String indexName, String searchQuery);

    void removeIndex(String indexName);

    void freezeIndex(String indexName);

    void freezeDb();

    void unfreezeIndex(String indexName);

    /** Unfreezes, sending the delta index to the recipient (URL, folder or file). */
    void unfreezeIndex(String indexName, String recipient);

    void unfreezeDb();

    void unfreezeDb(String recipient);
}
