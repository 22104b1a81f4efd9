/*
 * Searching in one database.
 */
package com.e1c.fts.api.facade;

import com.e1c.fts.api.core.IFtsDbName;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.search.TextHighlightRequest;

public interface IFtsSearchFacade extends IFtsDbName
{
    FtsResults search(FtsSearchQuery query);

    FtsResults findFragments(FtsFragmentsQuery fragsQuery);

    /** For each text, its pieces split at the words that match the query. */
    String[][] highlightPieces(TextHighlightRequest request);
}
