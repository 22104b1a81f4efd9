// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// hands out collectors of query information, written from its uses in this project.
package com.e1c.lucene.query;

public class QueryInfoCollector
{
    public TermCollector newTermCollector()
    {
        return new TermCollector();
    }
}
