// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// finds index fields and value converters of attributes in index schemas, written from its uses in this project.
package com.e1c.lucene.convert;

import com.e1c.base.collection.Enumerable;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.lucene.convert.api.FieldConverters;
import com.e1c.lucene.convert.api.IConvertersFinder;
import com.e1c.lucene.convert.api.IFtsFieldConvertersProvider;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public class ConvertersFinder implements IConvertersFinder
{
    protected final Supplier<IFtsFieldConvertersProvider> valueConverters;
    protected final Iterable<IFtsIndexSchemas> schemas;

    public ConvertersFinder(Supplier<IFtsFieldConvertersProvider> valueConverters, Enumerable<IFtsIndexSchemas> schemas)
    {
        this.valueConverters = Objects.requireNonNull(valueConverters);
        this.schemas = Objects.requireNonNull(schemas);
    }

    public ConvertersFinder(Supplier<IFtsFieldConvertersProvider> valueConverters, IFtsIndexSchemas schema)
    {
        this.valueConverters = Objects.requireNonNull(valueConverters);
        this.schemas = List.of(schema);
    }

    @Override
    public Collection<String> attrToFields(String attr)
    {
        Set<String> result = new LinkedHashSet<>();
        FtsAttrId id = FtsAttrId.parse(attr);
        if (isFullName(attr, id))
        {
            if (hasType(id))
                result.add(attr);
            return result;
        }
        for (IFtsIndexSchemas s : schemas)
        {
            for (FtsType t : s.getAttrTypes(attr))
                result.add(FtsAttrId.makeFullName(attr, t));
        }
        return result;
    }

    @Override
    public FieldConverters findConverters(String field)
    {
        FtsAttrId id = FtsAttrId.parse(field);
        return isFullName(field, id) && hasType(id) ? valueConverters.get().getConverters(id.type) : null;
    }

    protected static boolean isFullName(String name, FtsAttrId id)
    {
        return FtsAttrId.makeFullName(id.id, id.type).equals(name);
    }

    protected boolean hasType(FtsAttrId id)
    {
        for (IFtsIndexSchemas s : schemas)
        {
            for (FtsType t : s.getAttrTypes(id.id))
            {
                if (t == id.type)
                    return true;
            }
        }
        return false;
    }
}
