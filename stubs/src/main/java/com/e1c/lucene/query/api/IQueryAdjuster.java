// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// builds queries on typed attribute fields, written from its uses in this project.
package com.e1c.lucene.query.api;

import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;

import org.apache.lucene.search.Query;

public interface IQueryAdjuster
{
    // lower == upper: exact value; null bound: open range; null result: not a typed attribute field
    @ReturnNull
    Query makeFieldQuery(String field, @Nullable String lower, @Nullable String upper);
}
