/*
 * Purpose of an analyzer as combinable flags: strict words or stems, for indexing or for queries.
 */
package com.e1c.fts.api.text;

import com.e1c.base.Flags;

/**
 * Combinable bit flags: Strict (1) and Stem (2) choose the kind of analysis, Indexing (4) and
 * Query (8) the stage it is used in; the compound constants are ORs of these four.
 */
public class AnalyzerFlags extends Flags<AnalyzerFlags>
{
    public static final AnalyzerFlags Strict = new AnalyzerFlags(1);
    public static final AnalyzerFlags Stem = new AnalyzerFlags(2);
    public static final AnalyzerFlags Indexing = new AnalyzerFlags(4);
    public static final AnalyzerFlags Query = new AnalyzerFlags(8);
    public static final AnalyzerFlags StrictIndexing = new AnalyzerFlags(1 | 4);
    public static final AnalyzerFlags StemIndexing = new AnalyzerFlags(2 | 4);
    public static final AnalyzerFlags StrictAndStemIndexing = new AnalyzerFlags(1 | 2 | 4);
    public static final AnalyzerFlags StrictQuery = new AnalyzerFlags(1 | 8);
    public static final AnalyzerFlags StemQuery = new AnalyzerFlags(2 | 8);

    /**
     * The order must match the bits: names[i] labels the flag 1 << i.
     */
    protected static final String[] names = { "Strict", "Stem", "Indexing", "Query" };

    public AnalyzerFlags(int flags)
    {
        super(flags);
    }

    /** Names of the set flags joined by '|', e.g. "Strict|Stem|Indexing". */
    public String display()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++)
        {
            // Example: StemQuery is 2|8, so bits 1 and 3 are set and the loop yields "Stem|Query".
            if ((flags & (1 << i)) != 0)
                sb.append(sb.length() > 0 ? "|" : "").append(names[i]);
        }
        // Bits above 8 have no name, so a value that holds only such bits also shows as "None".
        return sb.length() > 0 ? sb.toString() : "None";
    }
}
