// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// source of query parsers that takes synonyms and other extensions, written from its uses in this project.
package com.e1c.lucene.query.api;

import com.e1c.base.ioc.IDynamicExtensions;

public interface IQueryParserProvider extends IDynamicExtensions
{
    IQueryParser getQueryParser(QueryParserParams params);
}
