/*
 * Versioned dictionary of short/long name pairs kept next to the change log.
 */
package com.e1c.fts.api.changes;

import java.util.List;

public class FtsShortLongNamesDict
{
    public final List<FtsShortLongNamePair> pairs;
    public final int version;
    public final String descr;

    public FtsShortLongNamesDict(List<FtsShortLongNamePair> pairs, int version, String descr)
    {
        this.pairs = pairs;
        this.version = version;
        this.descr = descr;
    }
}
