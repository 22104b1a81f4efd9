/*
 * Converts an attribute whose value came as XML text into a value of the attribute's type; values
 * that are not text are returned as they are.
 */
package com.e1c.fts.client.convert;

import com.e1c.fts.api.convert.ITextToFtsAttrConverter;
import com.e1c.fts.api.model.FtsAttr;

import java.util.Objects;

public class XmlTextToFtsAttrConverter implements ITextToFtsAttrConverter
{
    protected final FtsXmlConverters converters;

    public XmlTextToFtsAttrConverter(FtsXmlConverters converters)
    {
        this.converters = Objects.requireNonNull(converters);
    }

    @Override
    public FtsAttr convertAttrValue(FtsAttr attr)
    {
        if (!(attr.value instanceof String))
            return attr;
        Object value = converters.fromText(attr.type, (String) attr.value);
        return value == attr.value ? attr : new FtsAttr(attr.id, value, attr.type, attr.stored);
    }
}
