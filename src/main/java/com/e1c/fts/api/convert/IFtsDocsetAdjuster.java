/*
 * Fits an incoming docset to the index schema: completes partial documents from the cache,
 * retypes attributes and hands bad documents to the resolver.
 */
package com.e1c.fts.api.convert;

import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.model.FtsDocset;

public interface IFtsDocsetAdjuster
{
    FtsDocset adjust(FtsDocset docset, FtsBadDocumentResolver solveBadDocument);

    IFtsIndexSchemas getInMemorySchemas();
}
