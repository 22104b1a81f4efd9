/*
 * Creates search engines for given configs and index factories.
 */
package com.e1c.fts.core;

import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.search.engine.SearchEngine;
import com.e1c.lucene.search.engine.SearchEngineConfig;
import com.e1c.lucene.text.api.ITextFragmentFinderFactory;
import com.e1c.meta.IsFactory;

import java.util.Objects;

@IsFactory
public class SearchEngineFactory {
    protected FtsDepsFactory factory;
    protected ITextFragmentFinderFactory fragmentFinderFactory;

    public SearchEngineFactory(FtsDepsFactory factory) {
        this.factory = Objects.requireNonNull(factory);
        // The text fragment finder factory is made once here and handed to every engine this
        // instance creates, so all of them share it; a null deps factory already fails on the line
        // above.
        this.fragmentFinderFactory = this.factory.createTextFragmentFinderFactory();
    }

    public SearchEngine createSearchEngine(SearchEngineConfig cfg, ILuceneIndexFactory indexFactory) {
        return new SearchEngine(cfg, this.fragmentFinderFactory, indexFactory);
    }
}
