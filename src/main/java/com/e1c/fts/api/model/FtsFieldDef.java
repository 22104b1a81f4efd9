/*
 * Schema definition of a named text field. Compared by id, so it can key version maps.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Immutable;

import java.util.Objects;

@Immutable
public class FtsFieldDef
{
    public final String id;

    public FtsFieldDef(String id)
    {
        this.id = Objects.requireNonNull(id);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof FtsFieldDef && id.equals(((FtsFieldDef) o).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
