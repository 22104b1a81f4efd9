/*
 * Converts an attribute whose value came as text into the attribute's own type; throws when the
 * text cannot be converted.
 */
package com.e1c.fts.api.convert;

import com.e1c.fts.api.model.FtsAttr;

public interface ITextToFtsAttrConverter
{
    FtsAttr convertAttrValue(FtsAttr attr);
}
