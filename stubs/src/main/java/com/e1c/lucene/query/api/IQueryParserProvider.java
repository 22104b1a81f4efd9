// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// source of query parsers, written from its uses in this project.
package com.e1c.lucene.query.api;

public interface IQueryParserProvider
{
    IQueryParser getQueryParser(QueryParserParams params);
}
