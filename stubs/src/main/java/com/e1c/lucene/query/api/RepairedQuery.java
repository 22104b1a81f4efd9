// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// a repaired query text and its parse result, written from its uses in this project.
package com.e1c.lucene.query.api;

public class RepairedQuery<T>
{
    public final T parseResult;
    public final String repairedQuery;

    public RepairedQuery(T parseResult, String repairedQuery)
    {
        this.parseResult = parseResult;
        this.repairedQuery = repairedQuery;
    }
}
