// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// turns a text into its analysed terms, written from its uses in this project.
package com.e1c.lucene.text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class TermReader
{
    protected final Analyzer analyzer;

    public TermReader(Analyzer analyzer)
    {
        this.analyzer = Objects.requireNonNull(analyzer);
    }

    public String[] readTerms(String text)
    {
        List<String> terms = new ArrayList<>();
        try (TokenStream ts = analyzer.tokenStream("", text == null ? "" : text))
        {
            CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken())
                terms.add(term.toString());
            ts.end();
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        return terms.toArray(new String[0]);
    }
}
