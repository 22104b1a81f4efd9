// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// queries that match nothing, written from its uses in this project.
package com.e1c.lucene.query;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public final class EmptyQuery
{
    private EmptyQuery()
    {
    }

    public static Query booleanQuery()
    {
        return new BooleanQuery.Builder().build();
    }
}
