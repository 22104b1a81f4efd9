/*
 * Relative folder path of a database under a root folder, one element per folder level; the element
 * at dbNameIndex is the folder named after the (encoded) database, "?*" matches any name.
 */
package com.e1c.fts.storage;

import com.e1c.meta.Immutable;

@Immutable
public class FtsDbPathPattern
{
    protected final String[] pattern;
    protected final int dbNameIndex;

    public FtsDbPathPattern(String[] pattern, int dbNameIndex)
    {
        if (dbNameIndex < 0 || dbNameIndex >= pattern.length)
            throw new IllegalArgumentException("The db path pattern has no folder for the db name: "
                    + String.join("/", pattern));
        this.pattern = pattern.clone();
        this.dbNameIndex = dbNameIndex;
    }

    public String[] copyPattern()
    {
        return pattern.clone();
    }

    public int dbNameIndex()
    {
        return dbNameIndex;
    }
}
