/*
 * Carries what each FtsIndex receives besides its folders and dependencies: the events sink, free
 * space checker, analyzers, config, database init params, query parser provider, tool and engine
 * factories, and the indexing purpose flags. All fields are public, set by the caller and marked
 * @NotNull.
 */
package com.e1c.fts.core;

import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.internal.IFtsIndexEvents;
import com.e1c.fts.api.storage.IFtsFreeSpaceChecker;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.lucene.analysis.api.IAnalyzerMap;
import com.e1c.lucene.query.api.IQueryParserProvider;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;

@Dto
public class FtsIndexParams 
{
    @NotNull
    public IFtsIndexEvents indexEvents;
    @NotNull
    public IFtsFreeSpaceChecker freeSpaceChecker;
    @NotNull
    public IAnalyzerMap analyzerMap;
    @NotNull
    public FtsIndexConfig cfg;
    @NotNull
    public FtsDbInitParams dbInitParams;
    @NotNull
    public IQueryParserProvider queryParserProvider;
    @NotNull
    public FtsIndexToolsFactory indexToolsFactory;
    @NotNull
    public IndexEngineFactory indexEngineFactory;

    @NotNull
    public AnalyzerFlags indexingPurpose;

}
