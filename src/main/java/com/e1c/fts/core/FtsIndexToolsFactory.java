/*
 * Builds per-index helpers from a shared Lucene index factory and the root dependency container.
 * These are schema sets backed by an index storage or kept in memory, a document cache sized from
 * the index configuration, a docset adjuster and a key query builder. The factory holds only final
 * references, and each call creates a new object.
 */
package com.e1c.fts.core;

import com.e1c.fts.api.convert.IFtsDocsetAdjuster;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.fts.convert.FtsDocsetAdjuster;
import com.e1c.fts.convert.FtsDocumentCache;
import com.e1c.fts.convert.LuceneKeyQueryBuilder;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.meta.Immutable;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Threadsafe;

import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;

@IsFactory
@Threadsafe
@Immutable
public class FtsIndexToolsFactory {

    protected final FtsRootDependencies                    deps;
    protected final ILuceneIndexFactory                 luceneIndexFactory;

    public FtsIndexToolsFactory(ILuceneIndexFactory luceneIndexFactory, FtsRootDependencies deps) {
        this.luceneIndexFactory = luceneIndexFactory;
        this.deps = Objects.requireNonNull(deps);
    }

    public IFtsIndexSchemas createPersistentSchemas(IFtsIndexStorage storage) {
        // The schemas are read from the storage's schema store at once, inside the FtsIndexSchemas
        // constructor.
        return new FtsIndexSchemas(storage.getIndexName(), storage.getSchemaStorage());
    }

    public IFtsIndexSchemas createInMemorySchemas(String indexName) {
        // A null storage means nothing is saved and removeSchema is permitted.
        return new FtsIndexSchemas(indexName, null);
    }

    public IFtsDocumentCache createDocumentCache(FtsIndexConfig config) {
        return new FtsDocumentCache(config.maxDocCacheSize);
    }

    public IFtsDocsetAdjuster createDocsetAdjuster(IFtsIndex index) {
        IFtsIndexSchemas schema = index.getSchemas();
        // The adjuster gets the index's own schemas plus a fresh, empty in-memory set for the same
        // index name.
        IFtsIndexSchemas inMemorySchemas = createInMemorySchemas(index.getIndexName());
        IFtsDocumentCache docsCache = index.getDocumentCache();
        return new FtsDocsetAdjuster(schema, inMemorySchemas, docsCache, deps.xmlTextToFtsAttrConverter.get());
    }

    public LuceneKeyQueryBuilder createLuceneKeyQueryBuilder() {
        // Uses the default analyzer for strict queries.
        Analyzer analyzer = luceneIndexFactory.getAnalyzers().getDefaultAnalyzer(AnalyzerFlags.StrictQuery);
        return new LuceneKeyQueryBuilder(deps.valueConverters.get(), analyzer);
    }
}
