// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// finds the index fields and value converters of attributes in index schemas, written from its uses in this project.
package com.e1c.lucene.convert.api;

import com.e1c.meta.ReturnNull;

import java.util.Collection;
import java.util.List;

public interface IConvertersFinder
{
    // Full index field names of the attribute, one per type it has in the schemas.
    Collection<String> attrToFields(String attr);

    // Value converters of a full attribute field name; null for a field that is no attribute.
    @ReturnNull
    FieldConverters findConverters(String field);

    final class Stub implements IConvertersFinder
    {
        public static final Stub Instance = new Stub();

        @Override
        public Collection<String> attrToFields(String attr)
        {
            return List.of();
        }

        @Override
        public FieldConverters findConverters(String field)
        {
            return null;
        }
    }
}
