// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// factory of query field checkers, written from its uses in this project.
package com.e1c.lucene.query.api;

import com.e1c.lucene.convert.api.IConvertersFinder;

public interface IFieldCheckerFactory
{
    IFieldChecker createFieldChecker(IConvertersFinder convertersFinder);
}
