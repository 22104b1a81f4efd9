/*
 * Administrative operations on a database: clearing, freezing, removing indices and documents.
 */
package com.e1c.fts.api.core;

import com.e1c.fts.api.model.FtsDocsRemove;

public interface IFtsDatabaseAdmin
{
    void clearDb(ClearDbFlags flags);

    void freeze();

    void unfreeze();

    /** Unfreezes, sending each index's delta to the sender given for its name. */
    void unfreeze(IFtsDataPackageSender sender);

    void removeIndex(String indexName);

    void removeRequest(FtsDocsRemove removeRequest);
}
