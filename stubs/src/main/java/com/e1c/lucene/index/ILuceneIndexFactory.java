// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// source of Lucene directories, writer settings, analyzers and the search executor, written from its uses in this project.
package com.e1c.lucene.index;

import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.lucene.analysis.api.IAnalyzerMap;
import com.e1c.meta.ReturnNull;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

public interface ILuceneIndexFactory
{
    IAnalyzerMap getAnalyzers();

    FSDirectory openDirectory(String folderPath) throws IOException;

    IndexWriterConfig createWriterConfig(AnalyzerFlags indexingPurpose);

    @ReturnNull
    ExecutorService getExecutor();

    @ReturnNull
    Logger getLogger();
}
