// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// maps a field name of a query to the index fields, written from its uses in this project.
package com.e1c.lucene.query.api;

public interface IFieldChecker
{
    String[] checkField(String name);
}
