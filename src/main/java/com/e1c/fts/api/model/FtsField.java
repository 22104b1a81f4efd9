/*
 * A named text field of a document, indexed as full text.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Immutable;

import java.util.Objects;

/**
 * An immutable id-value pair: the id must be non-null, the value may be null. Equality and hash
 * use both id and value, unlike FtsFieldDef, which compares only the id.
 */
@Immutable
public class FtsField
{
    public final String id;
    public final String value;

    public FtsField(String id, String value)
    {
        this.id = Objects.requireNonNull(id);
        this.value = value;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof FtsField && id.equals(((FtsField) o).id) && Objects.equals(value, ((FtsField) o).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, value);
    }
}
