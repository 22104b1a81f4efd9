// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// Lucene directories and writer settings on the file system, written from its uses in this project.
package com.e1c.lucene.index;

import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.lucene.analysis.api.IAnalyzerMap;
import com.e1c.meta.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexFactory implements ILuceneIndexFactory
{
    protected final Supplier<IAnalyzerMap> analyzers;
    protected final ExecutorService executor;
    protected final Supplier<Logger> logger;

    public LuceneIndexFactory(Supplier<IAnalyzerMap> analyzers, @Nullable ExecutorService executor,
        Supplier<Logger> logger)
    {
        this.analyzers = Objects.requireNonNull(analyzers);
        this.executor = executor;
        this.logger = Objects.requireNonNull(logger);
    }

    @Override
    public IAnalyzerMap getAnalyzers()
    {
        return analyzers.get();
    }

    @Override
    public FSDirectory openDirectory(String folderPath) throws IOException
    {
        Path path = Path.of(folderPath);
        Files.createDirectories(path);
        return FSDirectory.open(path);
    }

    @Override
    public IndexWriterConfig createWriterConfig(AnalyzerFlags indexingPurpose)
    {
        IndexWriterConfig cfg = new IndexWriterConfig(getAnalyzers().getDefaultAnalyzer(indexingPurpose));
        cfg.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        cfg.setCommitOnClose(true);
        return cfg;
    }

    @Override
    public ExecutorService getExecutor()
    {
        return executor;
    }

    @Override
    public Logger getLogger()
    {
        return logger.get();
    }
}
