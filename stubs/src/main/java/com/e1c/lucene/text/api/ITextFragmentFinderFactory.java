// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// factory of fragment finders for a query, written from its uses in this project.
package com.e1c.lucene.text.api;

import com.e1c.lucene.text.FragmentConfig;
import com.e1c.lucene.text.TextMarkupConfig;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;

public interface ITextFragmentFinderFactory
{
    ITextFragmentFinder createFragmentFinder(Query query, Analyzer analyzer, FragmentConfig cfg,
        TextMarkupConfig markupCfg);
}
