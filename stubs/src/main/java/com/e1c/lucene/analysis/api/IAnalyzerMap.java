// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// Lucene analyzers by purpose for the default languages, written from its uses in this project.
package com.e1c.lucene.analysis.api;

import com.e1c.base.locale.LangCode;
import com.e1c.fts.api.text.AnalyzerFlags;

import org.apache.lucene.analysis.Analyzer;

public interface IAnalyzerMap
{
    Analyzer getDefaultAnalyzer(AnalyzerFlags flags);

    LangCode getDefaultLanguage(AnalyzerFlags flags);
}
