// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// result of parsing a query text, written from its uses in this project.
package com.e1c.lucene.query.api;

import org.apache.lucene.search.Query;

public class ParsedQuery
{
    public final Query resultQuery;
    public final String easterEgg;

    public ParsedQuery(Query resultQuery, String easterEgg)
    {
        this.resultQuery = resultQuery;
        this.easterEgg = easterEgg;
    }
}
