/*
 * Holds the process-wide services the full-text engine is built from, each as a public supplier or
 * object, most marked @Singleton, together with the database dependencies and the dependency
 * factory. close is synchronized and guarded by the inherited closed flag, so a second call
 * returns at once. The first call closes the listed members in a single Close.closeAll call.
 */
package com.e1c.fts.core;

import com.e1c.base.concurrent.ITaskExecutor;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.base.time.IDateTimeProvider;
import com.e1c.core.Close;
import com.e1c.core.ioc.CloseableDependencies;
import com.e1c.fts.api.convert.ITextToFtsAttrConverter;
import com.e1c.fts.api.core.IFtsDatabaseFactory;
import com.e1c.fts.api.core.IFtsDbStateProvider;
import com.e1c.fts.api.core.IFtsServer;
import com.e1c.fts.api.dictionaries.IFtsCommonSynonyms;
import com.e1c.fts.api.exception.FtsObjectClosedException;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.search.IFtsTermStatistics;
import com.e1c.fts.api.serialization.IFtsReaders;
import com.e1c.fts.api.serialization.IFtsWriters;
import com.e1c.fts.api.storage.IFtsInfoFactory;
import com.e1c.fts.api.storage.IFtsStorage;
import com.e1c.fts.client.convert.FtsXmlConverters;
import com.e1c.lucene.convert.api.IConvertersFinderFactory;
import com.e1c.lucene.convert.api.IFtsAttrToFieldConverters;
import com.e1c.lucene.convert.api.IFtsFieldConvertersProvider;
import com.e1c.meta.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class FtsRootDependencies extends CloseableDependencies<FtsRootDependencies> {
    @Singleton
    public Supplier<IFtsServer>                                     server;
    public FtsDatabaseDependencies                                  dbDeps;
    @Singleton
    public Supplier<IFtsStorage>                                    storage;
    public Supplier<IFtsDatabaseFactory>                            dbFactory;
    @Singleton
    public Supplier<IFtsInfoFactory>                                infoFactory;
    @Singleton
    public Supplier<IFileNameEncoder>                               fileNameEncoder;
    @Singleton
    public Supplier<ITaskExecutor>                                  taskExecutor;

    @Singleton
    public Supplier<ExecutorService>                           parallelSearch;

    @Singleton
    public Supplier<IConvertersFinderFactory>                       convertersFinderFactory;
    @Singleton
    public Supplier<ITextToFtsAttrConverter>                        xmlTextToFtsAttrConverter;

    @Singleton
    public Supplier<IFtsFieldConvertersProvider>            valueConverters;
    @Singleton
    public Supplier<IFtsAttrToFieldConverters>             attrToFieldConverters;
    @Singleton
    public Supplier<FtsXmlConverters>                               xmlConverters;
    @Singleton
    public Supplier<IFtsReaders>                                    ftsReaders;
    @Singleton
    public Supplier<IFtsWriters>                                    ftsWriters;
    public IFtsLogManager                                           logManager;
    @Singleton
    public FtsDepsFactory                                           depsFactory;
    @Singleton
    public Supplier<IDateTimeProvider>                              dateTimeProvider;
    @Singleton
    public Supplier<IFtsDbStateProvider>         dbStateProvider;
    
    @Singleton
    public Supplier<IFtsTermStatistics>               termStatistics;
    
    @Singleton
    public Supplier<IFtsCommonSynonyms>              commonSynonyms;
    
    /**
     * Builds the exception from getClass(), so a subclass reports its own type.
     */
    protected RuntimeException newObjectClosedException() {
        return new FtsObjectClosedException(this.getClass());
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Set before closing, so a failure while closing members still leaves the container closed
        // and later calls do nothing.
        closed = true;

        // Suppliers are passed as they are, alongside dbDeps and logManager, which are direct
        // objects.
        Close.closeAll(server, dbDeps, storage, dbFactory, infoFactory, fileNameEncoder, taskExecutor,
                parallelSearch, convertersFinderFactory, xmlTextToFtsAttrConverter, valueConverters,
                attrToFieldConverters, xmlConverters, logManager, dateTimeProvider, commonSynonyms);
    }
}
