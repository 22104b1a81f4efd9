/*
 * Changes the content of an index: indexing, removal, reindex, freezing and merging in of other indices.
 */
package com.e1c.fts.api.core;

import com.e1c.base.io.IDataPackageSender;
import com.e1c.fts.api.convert.FtsBadDocumentResolver;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsIndexationReport;
import com.e1c.fts.api.storage.FinishReindexFlags;

public interface IFtsIndexer
{
    FtsIndexationReport index(FtsDocset docset);

    FtsIndexationReport index(FtsDocset docset, FtsBadDocumentResolver resolver);

    /** Removes the documents found by the query; "*" removes all. */
    void remove(String searchQuery);

    /** Adds the documents of the index kept in the folder. */
    void addIndex(String folderPath);

    boolean startReindex();

    boolean finishReindex(FinishReindexFlags flags);

    boolean reindexMode();

    void freeze();

    boolean isIndexFrozen();

    void unfreeze();

    /** Unfreezes, first sending the delta index collected while frozen. */
    void unfreeze(IDataPackageSender sender);
}
