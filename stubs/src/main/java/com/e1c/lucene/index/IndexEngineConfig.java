// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// settings of one index engine, written from its uses in this project.
package com.e1c.lucene.index;

import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.meta.Dto;

@Dto
public class IndexEngineConfig
{
    // Selects the analyzer that the index writer uses.
    public AnalyzerFlags indexingPurpose = AnalyzerFlags.StrictIndexing;
}
