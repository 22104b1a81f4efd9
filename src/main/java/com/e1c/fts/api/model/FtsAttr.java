/*
 * An attribute of a document: id, value, type and whether the index stores the value.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Immutable;

import java.util.Objects;

@Immutable
public class FtsAttr
{
    public final String id;
    public final Object value;
    public final FtsType type;
    public final boolean stored;

    public FtsAttr(String id, Object value, FtsType type, boolean stored)
    {
        this.id = Objects.requireNonNull(id);
        this.value = value;
        this.type = type;
        this.stored = stored;
    }

    public static FtsAttr stored(String id, Object value, FtsType type)
    {
        return new FtsAttr(id, value, type, true);
    }

    /** The same value under another type; converting the value is left to the caller. */
    public FtsAttr changeType(FtsType newType)
    {
        return new FtsAttr(id, value, newType, stored);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof FtsAttr))
            return false;
        FtsAttr a = (FtsAttr) o;
        return id.equals(a.id) && Objects.equals(value, a.value) && type == a.type && stored == a.stored;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, value, type, stored);
    }

    @Override
    public String toString()
    {
        return id + "=" + value;
    }
}
