/*
 * Selects indices of a database by name, or by regular expressions; inverted selects the others.
 */
package com.e1c.fts.api.model;

import java.util.ArrayList;
import java.util.List;

public class FtsIndexFilter
{
    public final List<String> names = new ArrayList<>();
    public boolean hasPatterns;
    public boolean inverted;

    public static FtsIndexFilter exclude(Iterable<String> names)
    {
        FtsIndexFilter filter = new FtsIndexFilter();
        filter.inverted = true;
        names.forEach(filter.names::add);
        return filter;
    }
}
