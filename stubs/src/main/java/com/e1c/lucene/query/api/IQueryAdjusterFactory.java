// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// factory of query adjusters, written from its uses in this project.
package com.e1c.lucene.query.api;

import com.e1c.lucene.convert.api.IConvertersFinder;
import com.e1c.lucene.convert.query.QueryAdjuster;

public interface IQueryAdjusterFactory
{
    IQueryAdjuster createQueryAdjuster(IConvertersFinder convertersFinder);

    final class Stub implements IQueryAdjusterFactory
    {
        public static final Stub Instance = new Stub();

        @Override
        public IQueryAdjuster createQueryAdjuster(IConvertersFinder convertersFinder)
        {
            return new QueryAdjuster(convertersFinder);
        }
    }
}
