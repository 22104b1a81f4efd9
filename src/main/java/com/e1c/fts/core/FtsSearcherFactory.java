/*
 * Builds searchers over a Lucene index: each call creates a fresh search engine from the shared
 * dependency bundle, then wraps it with the parser provider, the index's analyzers, the searcher
 * settings and the same bundle.
 */
package com.e1c.fts.core;

import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.query.api.IQueryParserProvider;
import com.e1c.lucene.search.engine.SearchEngine;
import com.e1c.lucene.search.engine.SearchEngineConfig;
import com.e1c.meta.IsFactory;

@IsFactory
public class FtsSearcherFactory {
    protected FtsSearcherDependencies searchDeps;

    public FtsSearcherFactory(FtsSearcherDependencies deps) {
        this.searchDeps = deps;
    }

    public IFtsSearcher createFtsSearcher(ILuceneIndexFactory luceneFactory, IQueryParserProvider parserProvider,
            FtsSearcherConfig searcherCfg, SearchEngineConfig engineCfg) {
        // The supplier is asked again on every call, so each searcher gets its own engine.
        SearchEngine searchEngine = this.searchDeps.searchEngineFactory.get().createSearchEngine(engineCfg,
                luceneFactory);
        return new FtsSearcher(searchEngine, parserProvider, luceneFactory.getAnalyzers(), searcherCfg, searchDeps);
    }
}
