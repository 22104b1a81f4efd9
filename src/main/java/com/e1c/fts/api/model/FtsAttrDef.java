/*
 * Schema definition of an attribute: id, type, whether it is stored and part of the unique key,
 * and its default value (null: none). Compared by value, so it can key version maps.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Immutable;

import java.util.Objects;

@Immutable
public class FtsAttrDef
{
    public final String id;
    public final FtsType type;
    public final boolean stored;
    public final boolean uniqueKey;
    public final Object value;

    public FtsAttrDef(String id, FtsType type, boolean stored, boolean uniqueKey, Object value)
    {
        this.id = Objects.requireNonNull(id);
        this.type = type;
        this.stored = stored;
        this.uniqueKey = uniqueKey;
        this.value = value;
    }

    /** A definition taken from a document attribute: not a key, no default value. */
    public static FtsAttrDef notKey(FtsAttr attr)
    {
        return new FtsAttrDef(attr.id, attr.type, attr.stored, false, null);
    }

    public Builder copy()
    {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof FtsAttrDef))
            return false;
        FtsAttrDef d = (FtsAttrDef) o;
        return id.equals(d.id) && type == d.type && stored == d.stored && uniqueKey == d.uniqueKey
            && Objects.equals(value, d.value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, type, stored, uniqueKey, value);
    }

    @Override
    public String toString()
    {
        return id + ":" + type;
    }

    public static class Builder
    {
        protected final FtsAttrDef src;
        protected boolean stored;

        protected Builder(FtsAttrDef src)
        {
            this.src = src;
            this.stored = src.stored;
        }

        public Builder setStored(boolean stored)
        {
            this.stored = stored;
            return this;
        }

        public FtsAttrDef get()
        {
            return new FtsAttrDef(src.id, src.type, stored, src.uniqueKey, src.value);
        }
    }
}
