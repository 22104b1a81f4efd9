/*
 * Produces query adjusters for a set of index schemas or for an existing converters finder. The
 * schema path first builds a finder from the supplied finder factory and then takes the finder
 * path.
 */
package com.e1c.fts.core;

import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.lucene.convert.api.IConvertersFinder;
import com.e1c.lucene.convert.api.IConvertersFinderFactory;
import com.e1c.lucene.convert.query.QueryAdjuster;
import com.e1c.lucene.query.api.IQueryAdjuster;
import com.e1c.lucene.query.api.IQueryAdjusterFactory;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

import java.util.Objects;
import java.util.function.Supplier;

@IsFactory
@Stateless
public class QueryAdjusterFactory implements IQueryAdjusterFactory {
    protected final Supplier<IConvertersFinderFactory> convertersFinderFactory;

    public QueryAdjusterFactory(Supplier<IConvertersFinderFactory> convertersFinderFactory) {
        // A null supplier fails here rather than at the first adjuster request.
        this.convertersFinderFactory = Objects.requireNonNull(convertersFinderFactory);
    }

    public IQueryAdjuster createQueryAdjuster(IFtsIndexSchemas schemas) {
        // The supplier is resolved on each call, not at construction.
        IConvertersFinder finder = this.convertersFinderFactory.get().createConvertersFinder(schemas);
        return createQueryAdjuster(finder);
    }

    @Override
    public IQueryAdjuster createQueryAdjuster(IConvertersFinder convertersFinder) {
        return new QueryAdjuster(convertersFinder);

    }
}
