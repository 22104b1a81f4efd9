/*
 * Creates index engines for given index folders, all backed by the one Lucene index factory passed
 * at construction. The shorter overloads delegate down the chain and pass null for the warning
 * handlers and logger they omit, so only the four-argument form builds the engine.
 */
package com.e1c.fts.core;

import com.e1c.base.io.ICompoundPath;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.index.IndexEngine;
import com.e1c.lucene.index.IndexEngineConfig;
import com.e1c.meta.Immutable;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;

import java.util.logging.Logger;

@Threadsafe
@IsFactory
@Immutable
public class IndexEngineFactory {
    protected final ILuceneIndexFactory luceneIndexFactory;

    public IndexEngineFactory(ILuceneIndexFactory luceneIndexFactory) {
        this.luceneIndexFactory = luceneIndexFactory;
    }

    public IndexEngine createIndexEngine(ICompoundPath indexFolderPath, IndexEngineConfig cfg) {
        // Without warning handlers, null is passed on to the next overload.
        return createIndexEngine(indexFolderPath, cfg, null);
    }

    public IndexEngine createIndexEngine(ICompoundPath indexFolderPath, IndexEngineConfig cfg,
            IndexEngine.WarningEvents warningHandlers) {
        // Without a logger the engine receives null, which the last overload marks as allowed.
        return createIndexEngine(indexFolderPath, cfg, warningHandlers, null);
    }

    public IndexEngine createIndexEngine(ICompoundPath indexFolderPath, IndexEngineConfig cfg,
            IndexEngine.WarningEvents warningHandlers, @Nullable Logger log) {
        return new IndexEngine(indexFolderPath, cfg, this.luceneIndexFactory, warningHandlers, log);
    }
}
