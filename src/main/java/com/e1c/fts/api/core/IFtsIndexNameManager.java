/*
 * Set of the index names known in a database, searchable by name filters.
 */
package com.e1c.fts.api.core;

import com.e1c.base.collection.ILineList;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.meta.Nullable;

public interface IFtsIndexNameManager
{
    int size();

    boolean isEmpty();

    void addName(String indexName);

    boolean contains(String indexName);

    void removeName(String indexName);

    /** All names for a null filter. */
    ILineList<String> findNames(@Nullable FtsIndexFilter filter);
}
