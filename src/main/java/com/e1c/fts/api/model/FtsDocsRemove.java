/*
 * What to remove from a database: whole indices, and documents matching queries in indices.
 */
package com.e1c.fts.api.model;

import java.util.ArrayList;
import java.util.List;

public class FtsDocsRemove
{
    public final List<String> indexNames = new ArrayList<>();
    public final List<Query> queries = new ArrayList<>();

    public static class Query
    {
        public final String query;
        public final String index;

        public Query(String query, String index)
        {
            this.query = query;
            this.index = index;
        }
    }
}
