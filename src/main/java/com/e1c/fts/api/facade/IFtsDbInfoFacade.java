/*
 * Information about one database.
 */
package com.e1c.fts.api.facade;

import com.e1c.fts.api.core.CalcStateFlags;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.core.IFtsDbName;
import com.e1c.fts.api.model.FtsDbState;
import com.e1c.fts.api.model.FtsHighFreqTerms;
import com.e1c.fts.api.model.FtsIndexFilter;

public interface IFtsDbInfoFacade extends IFtsDbName
{
    /**
     * Returns the numTerms most frequent terms of one field, looked up in the indices that the
     * filter selects.
     */
    FtsHighFreqTerms getHighFreqTerms(int numTerms, String field, FtsIndexFilter indices);

    FtsDbParams getDbParams();

    /**
     * The flags choose which parts of the state get calculated.
     */
    FtsDbState getDbState(CalcStateFlags flags);

    boolean isDbRegistered();

    boolean isIndexExists(String indexName);
}
