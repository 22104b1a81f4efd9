// Replacement for the maker's general library (com.e1c.base.id), which no registry serves:
// a string key compared without regard to case, written from its uses in this project.
package com.e1c.base.id;

import java.util.Locale;

public final class IgnoreCaseId implements IOrderedId
{
    private final String id;
    private final String folded;

    private IgnoreCaseId(String id)
    {
        this.id = id;
        this.folded = id.toLowerCase(Locale.ROOT);
    }

    public static IgnoreCaseId of(String id)
    {
        return new IgnoreCaseId(id);
    }

    @Override
    public int compareTo(IOrderedId o)
    {
        return o instanceof IgnoreCaseId ? folded.compareTo(((IgnoreCaseId) o).folded)
            : toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IgnoreCaseId && folded.equals(((IgnoreCaseId) o).folded);
    }

    @Override
    public int hashCode()
    {
        return folded.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
