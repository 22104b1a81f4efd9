/*
 * Name of the Lucene field of an attribute: the attribute id and its type joined by '$'
 * ("path$Text"), so one id may be indexed under several types. Other field names parse to the
 * whole name with type Unknown.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Immutable;

@Immutable
public class FtsAttrId
{
    public final String id;
    public final FtsType type;

    public FtsAttrId(String id, FtsType type)
    {
        this.id = id;
        this.type = type;
    }

    public static String makeFullName(String id, FtsType type)
    {
        return id + '$' + type.name();
    }

    public static String makeFullName(FtsAttr attr)
    {
        return makeFullName(attr.id, attr.type);
    }

    public static String makeFullName(FtsAttrDef attrDef)
    {
        return makeFullName(attrDef.id, attrDef.type);
    }

    public static FtsAttrId parse(String fullName)
    {
        int i = fullName.lastIndexOf('$');
        FtsType type = i < 0 ? null : FtsType.fromName(fullName.substring(i + 1));
        return type == null ? new FtsAttrId(fullName, FtsType.Unknown) : new FtsAttrId(fullName.substring(0, i), type);
    }
}
