/*
 * Statistics of the terms of indices.
 */
package com.e1c.fts.api.search;

import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.model.FtsHighFreqTerms;

public interface IFtsTermStatistics
{
    /** The numTerms terms of the field found in the most documents of the indices. */
    FtsHighFreqTerms getHighFreqTerms(int numTerms, String field, String dbName, IReadList<IFtsIndex> indices);
}
