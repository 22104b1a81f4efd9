// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// factory of text highlighters, written from its uses in this project.
package com.e1c.lucene.text.api;

import org.apache.lucene.analysis.Analyzer;

public interface ITextHighlighterFactory
{
    ITextHighlighter createHighlighter(Analyzer analyzer);
}
