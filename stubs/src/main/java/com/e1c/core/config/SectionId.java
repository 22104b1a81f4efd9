// Replacement for the maker's general library (com.e1c.core.config), which no registry serves:
// the identity of a configuration section (name and optional id), written from its uses in this project.
package com.e1c.core.config;

import java.util.Objects;

public final class SectionId
{
    protected final String name;
    protected final String id;

    protected SectionId(String name, String id)
    {
        this.name = Objects.requireNonNull(name);
        this.id = id;
    }

    public static SectionId of(String name)
    {
        return new SectionId(name, null);
    }

    public static SectionId of(String name, String id)
    {
        return new SectionId(name, id);
    }

    public String getId()
    {
        return id != null ? id : name;
    }

    public boolean matches(String name, String id)
    {
        return this.name.equals(name) && (this.id == null || this.id.equals(id));
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof SectionId && name.equals(((SectionId) o).name) && Objects.equals(id, ((SectionId) o).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, id);
    }

    @Override
    public String toString()
    {
        return id == null ? name : name + "[" + id + "]";
    }
}
