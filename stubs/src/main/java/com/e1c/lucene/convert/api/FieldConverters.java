// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// value converters of one attribute type, written from its uses in this project.
package com.e1c.lucene.convert.api;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.meta.Immutable;

@Immutable
public class FieldConverters
{
    // Attribute value to the indexed value: String (split into terms), Long or Double (points).
    public final IDirectConvert<Object, Object> originalToLucene;
    // Query text to the indexed value; throws for a text that is no value of the type.
    public final IDirectConvert<String, Object> textToLucene;

    public FieldConverters(IDirectConvert<Object, Object> originalToLucene, IDirectConvert<String, Object> textToLucene)
    {
        this.originalToLucene = originalToLucene;
        this.textToLucene = textToLucene;
    }
}
