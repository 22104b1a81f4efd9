// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// parser of query texts, written from its uses in this project.
package com.e1c.lucene.query.api;

public interface IQueryParser
{
    ParsedQuery parseQuery(String query);
}
