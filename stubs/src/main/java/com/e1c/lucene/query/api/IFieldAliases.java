// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// alias names of query fields, written from its uses in this project.
package com.e1c.lucene.query.api;

import com.e1c.meta.ReturnNull;

public interface IFieldAliases
{
    @ReturnNull
    String findField(String alias);
}
