// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// standard analyzers that also index the parts of compound words, written from its uses in this project.
package com.e1c.lucene.analysis;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.FlattenGraphFilter;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;

public class AnalyzerFactory1c_DecomposeBySuffixes extends AnalyzerFactory1c_Standard
{
    protected static final int Parts = WordDelimiterGraphFilter.GENERATE_WORD_PARTS
        | WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS | WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE
        | WordDelimiterGraphFilter.SPLIT_ON_NUMERICS | WordDelimiterGraphFilter.PRESERVE_ORIGINAL;

    @Override
    protected TokenStream decompose(TokenStream ts, boolean indexing)
    {
        // Only indexing splits "НоменклатураПоставщика", "abc_12" into parts (keeping the whole word),
        // so queries on a part or on the whole word both match.
        if (!indexing)
            return ts;
        return new FlattenGraphFilter(new WordDelimiterGraphFilter(ts, Parts, null));
    }
}
