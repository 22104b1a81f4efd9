/*
 * Searches the given indices of a database.
 */
package com.e1c.fts.api.search;

import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;

public interface IFtsSearcher
{
    FtsResults search(FtsSearchQuery searchQuery, IReadList<IFtsIndex> indices);

    /** Text fragments of the documents listed in the query that match it. */
    FtsResults findFragments(FtsFragmentsQuery fragsQuery, IReadList<IFtsIndex> indices);
}
