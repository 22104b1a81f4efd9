/*
 * One short name and the long name it stands for.
 */
package com.e1c.fts.api.changes;

public class FtsShortLongNamePair
{
    public final String shortName;
    public final String longName;

    public FtsShortLongNamePair(String shortName, String longName)
    {
        this.shortName = shortName;
        this.longName = longName;
    }
}
