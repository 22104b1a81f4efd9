/*
 * Version and description of a short/long names dictionary, without its pairs.
 */
package com.e1c.fts.api.changes;

public class FtsShortLongNamesHeader
{
    public final int version;
    public final String descr;

    public FtsShortLongNamesHeader(int version, String descr)
    {
        this.version = version;
        this.descr = descr;
    }

    public FtsShortLongNamesHeader(FtsShortLongNamesDict dict)
    {
        this(dict.version, dict.descr);
    }
}
