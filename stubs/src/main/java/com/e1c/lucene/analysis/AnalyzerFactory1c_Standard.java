// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// analyzers on the standard tokenizer with snowball stemmers, written from its uses in this project.
package com.e1c.lucene.analysis;

import com.e1c.base.collection.IReadSet;
import com.e1c.base.locale.LangCode;
import com.e1c.core.collection.ReadSet;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.lucene.analysis.api.IAnalyzerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.miscellaneous.KeywordRepeatFilter;
import org.apache.lucene.analysis.miscellaneous.RemoveDuplicatesTokenFilter;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public class AnalyzerFactory1c_Standard implements IAnalyzerFactory
{
    protected static final Map<LangCode, String> Stemmers = new LinkedHashMap<>();

    static
    {
        String[] pairs = { "ru", "Russian", "en", "English", "de", "German", "fr", "French", "es", "Spanish",
            "it", "Italian", "pt", "Portuguese", "nl", "Dutch", "sv", "Swedish", "no", "Norwegian", "da", "Danish",
            "fi", "Finnish", "hu", "Hungarian", "ro", "Romanian", "lt", "Lithuanian", "hy", "Armenian" };
        for (int i = 0; i < pairs.length; i += 2)
            Stemmers.put(LangCode.of(pairs[i]), pairs[i + 1]);
    }

    public static IReadSet<LangCode> getSupportedLangCodes()
    {
        return ReadSet.of(Stemmers.keySet());
    }

    @Override
    public Analyzer createAnalyzer(AnalyzerFlags purpose, LangCode lang)
    {
        boolean indexing = purpose.hasAll(AnalyzerFlags.Indexing);
        boolean strict = purpose.hasAll(AnalyzerFlags.Strict);
        String stemmer = purpose.hasAll(AnalyzerFlags.Stem) ? Stemmers.get(lang) : null;
        return new Analyzer()
        {
            @Override
            protected TokenStreamComponents createComponents(String fieldName)
            {
                Tokenizer source = new StandardTokenizer();
                TokenStream ts = new LowerCaseFilter(decompose(source, indexing));
                if (stemmer != null)
                {
                    if (strict)
                        ts = new KeywordRepeatFilter(ts);
                    ts = new SnowballFilter(ts, stemmer);
                    if (strict)
                        ts = new RemoveDuplicatesTokenFilter(ts);
                }
                return new TokenStreamComponents(source, ts);
            }
        };
    }

    protected TokenStream decompose(TokenStream ts, boolean indexing)
    {
        return ts;
    }
}
