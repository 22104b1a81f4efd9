/*
 * Type of a document attribute. The Java value types are: Text - String, Long - Long,
 * Double - Double, Boolean - Boolean, Date - java.time.Instant; Unknown - not known yet (text).
 */
package com.e1c.fts.api.model;

import com.e1c.meta.ReturnNull;

public enum FtsType
{
    Unknown,
    Text,
    Long,
    Double,
    Boolean,
    Date;

    /** Null for a null or unknown name; names compare ignoring case. */
    @ReturnNull
    public static FtsType fromName(String name)
    {
        for (FtsType t : values())
        {
            if (t.name().equalsIgnoreCase(name))
                return t;
        }
        return null;
    }
}
