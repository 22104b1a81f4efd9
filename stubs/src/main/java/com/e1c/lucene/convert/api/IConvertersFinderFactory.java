// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// factory of converter finders over index schemas, written from its uses in this project.
package com.e1c.lucene.convert.api;

import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexSchemas;

public interface IConvertersFinderFactory
{
    IConvertersFinder createConvertersFinder(IReadList<IFtsIndex> indices);

    IConvertersFinder createConvertersFinder(IFtsIndexSchemas schemas);
}
