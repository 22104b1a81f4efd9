// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// converts stored Lucene fields of found documents back to attributes, written from its uses in this project.
package com.e1c.lucene.convert.map;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.lucene.convert.api.IFieldToFtsAttrConverters;
import com.e1c.meta.Stateless;

import java.time.Instant;

import org.apache.lucene.index.IndexableField;

@Stateless
public class FieldToFtsAttrConverters implements IFieldToFtsAttrConverters
{
    @Override
    public IDirectConvert<IndexableField, FtsAttr> getConverter(FtsType type)
    {
        return field -> FtsAttr.stored(FtsAttrId.parse(field.name()).id, toValue(type, field), type);
    }

    protected static Object toValue(FtsType type, IndexableField field)
    {
        Number n = field.numericValue();
        switch (type)
        {
            case Long:
                return n != null ? (Object) n.longValue() : Long.valueOf(field.stringValue().trim());
            case Double:
                return n != null ? (Object) n.doubleValue() : Double.valueOf(field.stringValue().trim());
            case Date:
                return Instant.ofEpochMilli(n != null ? n.longValue() : Long.parseLong(field.stringValue().trim()));
            case Boolean:
                return Boolean.valueOf(field.stringValue());
            default:
                return field.stringValue();
        }
    }
}
