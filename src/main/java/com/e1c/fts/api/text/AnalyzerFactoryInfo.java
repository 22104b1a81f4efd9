/*
 * Describes which analyzer factory serves which languages for one purpose (strict/stem, indexing/query).
 */
package com.e1c.fts.api.text;

import com.e1c.base.collection.IReadSet;
import com.e1c.base.locale.LangCode;
import com.e1c.lucene.analysis.api.IAnalyzerFactory;

/**
 * Binds one analyzer purpose, given as AnalyzerFlags, to the set of languages it covers and to the
 * factory class that serves them; the static helpers differ only in the flag constant they pass.
 */
public class AnalyzerFactoryInfo
{
    public final AnalyzerFlags flags;
    public final IReadSet<LangCode> langCodes;
    /**
     * Held as a class, not as an instance.
     */
    public final Class<? extends IAnalyzerFactory> factory;

    public AnalyzerFactoryInfo(AnalyzerFlags flags, IReadSet<LangCode> langCodes,
            Class<? extends IAnalyzerFactory> factory)
    {
        this.flags = flags;
        this.langCodes = langCodes;
        this.factory = factory;
    }

    /**
     * Example: StrictIndexing is 1|4, so this info covers strict analysis for indexing only, not
     * for queries.
     */
    public static AnalyzerFactoryInfo forStrictIndexing(IReadSet<LangCode> codes, Class<? extends IAnalyzerFactory> factory)
    {
        return new AnalyzerFactoryInfo(AnalyzerFlags.StrictIndexing, codes, factory);
    }

    public static AnalyzerFactoryInfo forStemIndexing(IReadSet<LangCode> codes, Class<? extends IAnalyzerFactory> factory)
    {
        return new AnalyzerFactoryInfo(AnalyzerFlags.StemIndexing, codes, factory);
    }

    /**
     * Flags 1|2|4 = 7: a single factory covers both strict and stem indexing for these languages.
     */
    public static AnalyzerFactoryInfo forStrictAndStemIndexing(IReadSet<LangCode> codes, Class<? extends IAnalyzerFactory> factory)
    {
        return new AnalyzerFactoryInfo(AnalyzerFlags.StrictAndStemIndexing, codes, factory);
    }

    public static AnalyzerFactoryInfo forStemQuery(IReadSet<LangCode> codes, Class<? extends IAnalyzerFactory> factory)
    {
        return new AnalyzerFactoryInfo(AnalyzerFlags.StemQuery, codes, factory);
    }

    public static AnalyzerFactoryInfo forStrictQuery(IReadSet<LangCode> codes, Class<? extends IAnalyzerFactory> factory)
    {
        return new AnalyzerFactoryInfo(AnalyzerFlags.StrictQuery, codes, factory);
    }
}
