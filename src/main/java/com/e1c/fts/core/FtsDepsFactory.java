/*
 * Wires together the object graph of the full-text search service: root, index, searcher, database
 * and HTTP dependency holders, plus a query parser provider. createRootDependencies is the central
 * entry; it fills one FtsRootDependencies object in a fixed order, because several steps call
 * get() on suppliers assigned just before them while others capture the still-filling object in
 * lambdas evaluated later. QueryParserProvider converts the parser config once and builds a fresh
 * QueryFactory and parser per request, reading synonyms and constant-score terms that setExtension
 * can replace at runtime. createHttpDependencies reuses suppliers from already-built root
 * dependencies, builds one handler per class, then maps URL patterns to those handlers.
 */
package com.e1c.fts.core;

import com.e1c.base.ioc.IDynamicExtensions;
import com.e1c.base.log.IJavaLogger;
import com.e1c.base.log.ILightLog;
import com.e1c.base.secure.IIpPermissions;
import com.e1c.base.server.IHttpHandler;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.server.IHttpHandlerRegistrar;
import com.e1c.core.Lazy;
import com.e1c.core.SingleLazy;
import com.e1c.core.concurrent.TaskExecutor;
import com.e1c.core.io.EtalonFileNameEncoder;
import com.e1c.core.secure.IpPermissions;
import com.e1c.core.time.DateTimeProvider;
import com.e1c.fts.api.changes.IFtsChangeLogFactory;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsServer;
import com.e1c.fts.api.core.internal.IFtsDbMergeManager;
import com.e1c.fts.api.core.internal.IFtsServerMergeManager;
import com.e1c.fts.api.core.internal.IFtsServerMonitoring;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.exception.FtsServerClosedException;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.model.FtsPresentableTextUsage;
import com.e1c.fts.api.storage.IFtsStorage;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.fts.changes.FtsChangeLogFactory;
import com.e1c.fts.client.convert.FtsXmlConverters;
import com.e1c.fts.client.convert.XmlTextToFtsAttrConverter;
import com.e1c.fts.client.exception.ConvertExceptionToErrorInfo;
import com.e1c.fts.client.serialization.xml.FtsXmlSerializer;
import com.e1c.fts.convert.FtsDocumentToLuceneConverter;
import com.e1c.fts.core.internal.FtsDbMergeManager;
import com.e1c.fts.core.internal.FtsDbStateProvider;
import com.e1c.fts.core.internal.FtsServerMergeManager;
import com.e1c.fts.core.internal.FtsServerMonitoring;
import com.e1c.fts.dictionaries.FtsCommonSynonyms;
import com.e1c.fts.log.FtsLogManager;
import com.e1c.fts.log.FtsLogManagerConfig;
import com.e1c.fts.parsers.Lucene1cParserConfig;
import com.e1c.fts.parsers.Lucene1cParserDeps;
import com.e1c.fts.parsers.Lucene1cParserFactory;
import com.e1c.fts.parsers.Lucene1cQuerySyntaxRepairman;
import com.e1c.fts.parsers.api.NearDistance;
import com.e1c.fts.server.FtsHttpConfig;
import com.e1c.fts.server.FtsHttpDependencies;
import com.e1c.fts.server.HttpHandlerRegistrar;
import com.e1c.fts.server.handlers.FtsAdminHttpHandler;
import com.e1c.fts.server.handlers.FtsCacheHttpHandler;
import com.e1c.fts.server.handlers.FtsChangeLogHttpHandler;
import com.e1c.fts.server.handlers.FtsDictionariesHttpHandler;
import com.e1c.fts.server.handlers.FtsIndexHttpHandler;
import com.e1c.fts.server.handlers.FtsIndexingStateHttpHandler;
import com.e1c.fts.server.handlers.FtsInfoHttpHandler;
import com.e1c.fts.server.handlers.FtsRootHttpHandler;
import com.e1c.fts.server.handlers.FtsSearchHttpHandler;
import com.e1c.fts.server.handlers.FtsShortLongNamesHandler;
import com.e1c.fts.storage.FtsInfoFactory;
import com.e1c.fts.storage.FtsStorage;
import com.e1c.fts.storage.FtsStorageFactory;
import com.e1c.lucene.analysis.api.IAnalyzerMap;
import com.e1c.lucene.convert.FtsFieldConvertersProvider;
import com.e1c.lucene.convert.map.FieldToFtsAttrConverters;
import com.e1c.lucene.convert.map.FtsAttrToFieldConverters;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.index.LuceneIndexFactory;
import com.e1c.lucene.query.FieldAliasesEmpty;
import com.e1c.lucene.query.FieldAliasesMap;
import com.e1c.lucene.query.FieldCheckerFactory;
import com.e1c.lucene.query.QueryFactory;
import com.e1c.lucene.query.WordSynonymsEmpty;
import com.e1c.lucene.query.api.IFieldAliases;
import com.e1c.lucene.query.api.IFieldCheckerFactory;
import com.e1c.lucene.query.api.IQueryAdjusterFactory;
import com.e1c.lucene.query.api.IQueryParser;
import com.e1c.lucene.query.api.IQueryParserProvider;
import com.e1c.lucene.query.api.IQuerySyntaxRepairman;
import com.e1c.lucene.query.api.ITermsWithConstScore;
import com.e1c.lucene.query.api.QueryParserParams;
import com.e1c.lucene.search.stats.FtsTermStatistics;
import com.e1c.lucene.text.TextFragmentFinderFactory;
import com.e1c.lucene.text.TextHighlighterFactory;
import com.e1c.lucene.text.TextMarkupTools;
import com.e1c.lucene.text.api.ITextFragmentFinderFactory;
import com.e1c.meta.Fast;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;

@Stateless
@IsFactory
@SuppressWarnings("WeakerAccess")
public class FtsDepsFactory {

    /**
     * Copies shared suppliers from the root dependencies into a new index holder. The method
     * reference for docSchemaReader and docSchemaWriter evaluates deps.ftsReaders.get() and
     * deps.ftsWriters.get() immediately, so both suppliers must already be assigned on deps.
     */
    public FtsIndexDependencies createIndexDependencies(
        FtsRootDependencies deps, FtsIndexConfig cfg) {

        FtsIndexDependencies indexDeps = new FtsIndexDependencies();
        indexDeps.convertersFinderFactory = deps.convertersFinderFactory;
        indexDeps.docSchemaReader = deps.ftsReaders.get()::getDocSchemaReader;
        indexDeps.docSchemaWriter = deps.ftsWriters.get()::getDocSchemaWriter;
        indexDeps.attrToFieldConverters = deps.attrToFieldConverters;
        // The lambda defers building the document converter until the Lazy is first resolved, and
        // it reads deps.attrToFieldConverters only at that point.
        indexDeps.ftsDocumentConverter = Lazy.of(() -> createFtsDocumentToLuceneConverter(deps, cfg));

        // The storage factory is constructed here, at wiring time, and holds the two schema
        // suppliers rather than resolved readers or writers.
        indexDeps.storageFactory = Lazy.of(new FtsStorageFactory(
            indexDeps.docSchemaReader, indexDeps.docSchemaWriter));

        return indexDeps;
    }

    @SuppressWarnings("unused")
    public FtsDocumentToLuceneConverter createFtsDocumentToLuceneConverter(
        FtsRootDependencies deps, FtsIndexConfig cfg) {

        // cfg.solidDocMaxSize is passed both to the markup tools and to the converter, so both
        // apply the same size limit. The text usage is fixed to both presentable parts regardless
        // of config.
        TextMarkupTools markupTools = new TextMarkupTools(cfg.textMarkupCfg,
            FtsPresentableTextUsage.UseBothParts, cfg.solidDocMaxSize);
        return new FtsDocumentToLuceneConverter(
            deps.attrToFieldConverters.get(), markupTools,
            cfg.solidDocMaxSize, cfg.copyTitleToContent);
    }

    /**
     * Returns the shared empty instance when the config is null, its alias list is null, or the
     * list is empty. Otherwise it copies every key and value pair into the map through the
     * callback, which reads cfg.fieldAliases whenever FieldAliasesMap invokes it.
     */
    public IFieldAliases createFieldAliases(FtsQueryParserConfig cfg) {
        if (cfg == null || cfg.fieldAliases == null) {
            return FieldAliasesEmpty.Instance;
        }
        if (cfg.fieldAliases.isEmpty()) {
            return FieldAliasesEmpty.Instance;
        }
        return new FieldAliasesMap(m -> {
            for (var kv: cfg.fieldAliases) {
                m.put(kv.getKey(), kv.getValue());
            }
        });
    }

    /**
     * createFieldAliases tolerates a null cfg, but the provider constructor rejects it with
     * NullPointerException, so cfg must be non-null here.
     */
    public IQueryParserProvider createQueryParserProvider(FtsQueryParserConfig cfg, IAnalyzerMap analyzerMap) {
        return new QueryParserProvider(cfg, analyzerMap, createFieldAliases(cfg));
    }

    public IQueryParserProvider createQueryParserProvider(FtsQueryParserConfig cfg, IAnalyzerMap analyzerMap,
                                                          IFieldAliases fieldAliases) {
        return new QueryParserProvider(cfg, analyzerMap, fieldAliases);
    }

    /**
     * Converts the public config and builds the parser dependencies once per provider, then
     * creates a new QueryFactory and parser on every getQueryParser call. It also acts as a
     * dynamic extension holder for word synonyms and constant-score terms.
     */
    protected static class QueryParserProvider implements IDynamicExtensions, IQueryParserProvider {

        protected final Lucene1cParserConfig parserCfg;
        protected final FtsQueryParserConfig publicCfg;
        protected final Lucene1cParserDeps deps;
        protected final Lucene1cParserFactory factory;

        /**
         * Both fields are volatile, so a replacement made by setExtension on one thread is seen by
         * parsing threads without locking. They start as empty implementations, so parsing works
         * before any extension is set.
         */
        protected volatile ITermsWithConstScore termsWithConstScore = ITermsWithConstScore.Empty;
        protected volatile IWordSynonymsReader synonyms = WordSynonymsEmpty.Instance;
        protected final IFieldAliases fieldAliases;

        /**
         * Order matters: parserCfg must exist before deps is built from it, and factory must exist
         * before its createLucene1cParserDeps call.
         */
        public QueryParserProvider(FtsQueryParserConfig cfg, IAnalyzerMap analyzerMap, IFieldAliases fieldAliases) {
            this.publicCfg = Objects.requireNonNull(cfg);
            this.parserCfg = createLucene1cParserConfig(cfg);
            this.fieldAliases = Objects.requireNonNull(fieldAliases);
            this.factory = createLucene1cParserDepsFactory(analyzerMap);
            this.deps = this.factory.createLucene1cParserDeps(parserCfg);
        }

        @Override
        public IQueryParser getQueryParser(QueryParserParams params) {
            QueryFactory queryFactory = createQueryFactory(publicCfg, params);
            return this.factory.createLucene1cParser(parserCfg, deps, params, queryFactory);
        }

        /**
         * The anonymous subclass keeps the base dependencies and overrides four suppliers.
         * Analyzers are looked up in analyzerMap each time a supplier is invoked. The synonyms and
         * aliases suppliers read the provider's fields when invoked, so a later setExtension
         * reaches parsers that already hold these dependencies.
         */
        protected Lucene1cParserFactory createLucene1cParserDepsFactory(IAnalyzerMap analyzerMap) {
            return new Lucene1cParserFactory() {
                @Override
                public Lucene1cParserDeps createLucene1cParserDeps(Lucene1cParserConfig cfg) {
                    Lucene1cParserDeps deps = super.createLucene1cParserDeps(cfg);
                    deps.strictAnalyzer = () -> analyzerMap.getDefaultAnalyzer(AnalyzerFlags.StrictQuery);
                    deps.stemAnalyzer = () -> analyzerMap.getDefaultAnalyzer(AnalyzerFlags.StemQuery);
                    deps.wordSynonyms = () -> QueryParserProvider.this.synonyms;
                    deps.fieldAliases = () -> QueryParserProvider.this.fieldAliases;
                    return deps;
                }
            };
        }

        /**
         * Per-request values take precedence over provider defaults. For example, if
         * params.termsWithConstScore is null and setExtension was never called, terms falls back
         * to ITermsWithConstScore.Empty. A null params.stemQueryAnalyzer falls back to the map's
         * StemQuery analyzer. The strict analyzer always comes from the map.
         */
        public QueryFactory createQueryFactory(FtsQueryParserConfig parserConfig, QueryParserParams parserParams) {
            ITermsWithConstScore terms = parserParams.termsWithConstScore;
            if (terms == null) {
                terms = this.termsWithConstScore;
            }
            QueryFactory.Opt opt = createQueryFactoryOptions(parserConfig);
            Analyzer stemAnalyzer = parserParams.stemQueryAnalyzer;
            if (stemAnalyzer == null) {
                stemAnalyzer = this.deps.stemAnalyzer.get();
            }
            Analyzer strictAnalyzer = this.deps.strictAnalyzer.get();
            return new QueryFactory(opt, stemAnalyzer, strictAnalyzer, terms);
        }

        /**
         * Only stemmingAsWildcard and minAlphaPrefixLen come from config. patternsInPhrase is
         * always false and doStemming is always true, whatever the config holds.
         */
        public QueryFactory.Opt createQueryFactoryOptions(FtsQueryParserConfig cfg) {
            QueryFactory.Opt opt = new QueryFactory.Opt();
            opt.stemmingAsWildcard = cfg.stemmingAsWildcard;
            opt.minAlphaPrefixLen = cfg.minAlphaPrefixLen;

            opt.patternsInPhrase = false;
            opt.doStemming = true;

            return opt;
        }

        static protected Lucene1cParserConfig createLucene1cParserConfig(FtsQueryParserConfig cfg) {
            Lucene1cParserConfig c = new Lucene1cParserConfig();
            c.defaultSearchField = cfg.defaultSearchField;
            // The arrays are cloned so later edits to the public config's arrays do not change
            // this parser config. Both arrays must be non-null, or clone throws
            // NullPointerException.
            c.additionSearchFields = cfg.additionSearchFields.clone();
            c.allTextFields = cfg.allTextFields.clone();

            c.defaultBoost = cfg.defaultBoost;
            c.defaultFuzzy = cfg.defaultFuzzy;

            // The separate distance and order settings are combined into one NearDistance value.
            c.defaultNearDistance = new NearDistance(cfg.defaultNearDistance, cfg.defaultNearOrder);
            c.stemmingInSingleQuotedPhrase = cfg.stemmingInSingleQuotedPhrase;
            c.stemmingForAbbreviations = cfg.stemmingForAbbreviations;
            c.fuzzyFixedPrefixLen = cfg.fuzzyFixedPrefixLen;
            c.twoDigitYearRelativeStart = cfg.twoDigitYearRelativeStart;
            c.combineWithNoStemmingQuery = cfg.combineWithNoStemmingQuery;

            return c;
        }

        /**
         * Dispatches by runtime type, testing synonyms first. An object implementing both
         * interfaces is stored only as synonyms. The method returns false, leaving state
         * unchanged, for any other type.
         */
        @Override
        public boolean setExtension(Object extension) {
            if (extension instanceof IWordSynonymsReader) {
                this.synonyms = (IWordSynonymsReader)extension;
                return true;
            }
            if (extension instanceof ITermsWithConstScore) {
                this.termsWithConstScore = (ITermsWithConstScore)extension;
                return true;
            }
            return false;
        }

        /**
         * Compares Class objects by identity, so only the exact interface classes match; a
         * subinterface or implementation class returns null. The result type is inferred by the
         * caller and cast without a check.
         */
        @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
        public <T> T findExtension(Class<?> extensionType) {
            if (extensionType == IWordSynonymsReader.class) {
                return (T)synonyms;
            }
            if (extensionType == ITermsWithConstScore.class) {
                return (T)termsWithConstScore;
            }
            return null;
        }
    }

    public IFtsLogManager createFtsLogManager(FtsLogManagerConfig cfg, Supplier<IFtsStorage> storage) {
        // Receives the storage supplier rather than a resolved storage, so this call does not
        // itself force storage construction.
        return new FtsLogManager(cfg, storage);
    }

    public Supplier<IFtsServer> createFtsServer(FtsRootDependencies deps, FtsConfigs cfg) {
        // The server lambda captures cfg and the deps object. Because createRootDependencies
        // assigns this supplier before it finishes filling deps, the server sees the fully wired
        // holder only if the supplier is first resolved after wiring completes.
        // FtsServerClosedException::new is given to SingleLazy alongside the factory.
        return SingleLazy.of(
            () -> new FtsServer(cfg, deps),
            FtsServerClosedException::new
        );
    }

    public FtsRootDependencies createRootDependencies(FtsConfigs cfg) {
        FtsRootDependencies deps = new FtsRootDependencies();

        // One serializer instance serves as both the readers and writers source, and also supplies
        // the DB params writer to storage.
        FtsXmlSerializer xmlSerializer = createFtsXmlSerializer();
        IQuerySyntaxRepairman syntaxRepairman = new Lucene1cQuerySyntaxRepairman();
        TextHighlighterFactory highlighterFactory = new TextHighlighterFactory();

        deps.fileNameEncoder = Lazy.of(new EtalonFileNameEncoder());
        // deps.fileNameEncoder.get() runs immediately as an argument, so the encoder must be
        // assigned on the line above.
        deps.infoFactory = Lazy.of(new FtsInfoFactory(cfg.location.dbPathPattern, deps.fileNameEncoder.get()));
        // The lambda defers storage construction and resolves infoFactory only when storage is
        // first requested.
        deps.storage = Lazy.of(() -> new FtsStorage(cfg.location.rootFolders, deps.infoFactory.get(), xmlSerializer.getDbParamsWriter()));
        deps.logManager = createFtsLogManager(cfg.logConfig, deps.storage);

        FtsCommonSynonyms commonSynonyms = new FtsCommonSynonyms(cfg.location.rootFolders);

        // Aliases come from the database query parser config and are shared by the field checker
        // factory and the searcher dependencies, so both see the same alias set.
        IFieldAliases fieldAliases = createFieldAliases(cfg.dbConfig.queryParserConfig);
        IFieldCheckerFactory fieldCheckerFactory = new FieldCheckerFactory(() -> fieldAliases);

        deps.termStatistics = Lazy.of(new FtsTermStatistics());
        deps.dbStateProvider = Lazy.of(new FtsDbStateProvider());
        deps.dateTimeProvider = Lazy.of(new DateTimeProvider());
        // Stores this factory so downstream components call back into the same instance, including
        // any overriding subclass.
        deps.depsFactory = this;

        deps.xmlConverters = Lazy.of(new FtsXmlConverters());
        deps.valueConverters = Lazy.of(FtsFieldConvertersProvider::new);
        deps.ftsReaders = () -> xmlSerializer;
        deps.ftsWriters = () -> xmlSerializer;
        deps.attrToFieldConverters = Lazy.of(FtsAttrToFieldConverters::new);
        // deps.xmlConverters.get() is evaluated now, so xmlConverters must be assigned first.
        deps.xmlTextToFtsAttrConverter = Lazy.of(new XmlTextToFtsAttrConverter(deps.xmlConverters.get()));
        deps.commonSynonyms = () -> commonSynonyms;

        // The 30-thread task pool is created only when the supplier is first resolved.
        deps.taskExecutor = Lazy.of(() -> TaskExecutor.newFixedThreadPool(30, "FtsTask"));
        // Unlike the task pool, this executor with a fixed size of 300 threads is created here, as
        // the argument to Lazy.of.
        deps.parallelSearch = Lazy.of(Executors.newFixedThreadPool(300));
        deps.dbFactory = Lazy.of(() -> new FtsDatabaseFactory(cfg.dbConfig, deps));
        // The empty database holder is attached now and filled below, once the index and searcher
        // dependencies exist.
        deps.dbDeps = new FtsDatabaseDependencies();

        deps.convertersFinderFactory = Lazy.of(new ConvertersFinderFactory(deps));
        deps.server = createFtsServer(deps, cfg);

        // Must follow the readers, writers, attribute converters and converters finder
        // assignments, because createIndexDependencies copies or resolves each of them.
        FtsIndexDependencies indexDeps = createIndexDependencies(deps, cfg.dbConfig.indexConfig);

        FtsSearcherDependencies searcherDeps = new FtsSearcherDependencies();
        searcherDeps.fieldToAttrConverters = Lazy.of(FieldToFtsAttrConverters::new);
        // Searcher and root share the same valueConverters and convertersFinderFactory Lazy
        // instances, so each resolves to one shared object.
        searcherDeps.valueConverters = deps.valueConverters;
        searcherDeps.searchEngineFactory = Lazy.of(new SearchEngineFactory(this));
        searcherDeps.convertersFinderFactory = deps.convertersFinderFactory;

        // The searcher always gets the stub adjuster factory instance.
        searcherDeps.queryAdjusterFactory = () -> IQueryAdjusterFactory.Stub.Instance;

        searcherDeps.fieldCheckerFactory = () -> fieldCheckerFactory;
        searcherDeps.fieldAliases = () -> fieldAliases;

        searcherDeps.highlighterFactory = () -> highlighterFactory;
        searcherDeps.syntaxRepairman = () -> syntaxRepairman;

        FtsDatabaseDependencies dbDeps = deps.dbDeps;
        dbDeps.rootDeps = deps;
        dbDeps.searcherDeps = searcherDeps;
        dbDeps.indexFactory = Lazy.of(new FtsIndexFactory(indexDeps));
        dbDeps.searcherFactory = Lazy.of(new FtsSearcherFactory(searcherDeps));
        dbDeps.analyzerMapFactory = Lazy.of(AnalyzerMapFactory::new);
        // The database dependencies reuse the root's executor suppliers, so databases and the root
        // share the same 30-thread and 300-thread pools.
        dbDeps.taskExecutor = deps.taskExecutor;
        dbDeps.parallelSearch = deps.parallelSearch;
        // createFtsChangeLogFactory resolves dateTimeProvider immediately, which requires the
        // earlier dateTimeProvider assignment.
        dbDeps.changeLogFactory = Lazy.of(createFtsChangeLogFactory(deps));

        return deps;
    }

    public ITextFragmentFinderFactory createTextFragmentFinderFactory() {
        return new TextFragmentFinderFactory();
    }

    public IQueryAdjusterFactory createSearchQueryAdjusterFactory(FtsRootDependencies deps) {
        // The adjuster factory receives the converters finder supplier, not a resolved finder.
        return new QueryAdjusterFactory(deps.convertersFinderFactory);
    }

    public IFtsDbMergeManager createDbMergeManager(
        Supplier<IFtsDatabase> db,
        FtsDbMergeManagerConfig cfg,
        FtsRootDependencies deps
    ) {
        // The merge manager receives the database supplier and the root task executor supplier, so
        // merges run on the shared task pool.
        return new FtsDbMergeManager(cfg, db, deps.taskExecutor);
    }

    @Fast(8)
    public IFtsServerMergeManager createServerMergeManager(IFtsServer server) {
        return new FtsServerMergeManager(server);
    }

    @Fast(10)
    public IFtsChangeLogFactory createFtsChangeLogFactory(FtsRootDependencies deps) {
        // Resolves the date/time provider when this method is called, not when the change log
        // factory is later used.
        return new FtsChangeLogFactory(deps.dateTimeProvider.get());
    }

    @Fast(15)
    public IFtsServerMonitoring createServerMonitoring(FtsConfigs configs, IFtsLogManager loggers) {
        // Monitoring writes to the common log taken from the given log manager.
        return new FtsServerMonitoring(configs.monitoringConfig, loggers.getCommonLog());
    }

    public ILuceneIndexFactory createLuceneIndexFactory(
        IAnalyzerMap analyzerMap, ExecutorService executor, Supplier<ILightLog> dbLogger) {
        // The logger is resolved each time the supplier is called. It yields a java.util.logging
        // Logger only when the database log implements IJavaLogger and returns null otherwise, so
        // LuceneIndexFactory can receive null.
        Supplier<Logger> logger = () -> {
            ILightLog dbLog = dbLogger.get();
            if (dbLog instanceof IJavaLogger) {
                return ((IJavaLogger)dbLog).getJavaLogger();
            }
            return null;
        };
        return new LuceneIndexFactory(() -> analyzerMap, executor, logger);
    }
    
    public FtsIndexToolsFactory createFtsIndexToolsFactory(ILuceneIndexFactory luceneIndexFactory, FtsRootDependencies deps) {
        return new FtsIndexToolsFactory(luceneIndexFactory, deps);
    }

    public FtsXmlSerializer createFtsXmlSerializer() {
        return new FtsXmlSerializer();
    }

    public IHttpHandlerRegistrar createHttpHandlerRegistrar() {
        return new HttpHandlerRegistrar();
    }

    /**
     * Copies suppliers from the root dependencies without resolving them, so the root holder must
     * already be built. The IP permissions and HTTP config are fresh default instances exposed
     * through constant suppliers.
     */
    public FtsHttpDependencies createHttpDependencies(FtsRootDependencies deps) {
        FtsHttpDependencies httpDeps = new FtsHttpDependencies();
        IIpPermissions ipPermissions = new IpPermissions();
        FtsHttpConfig httpConfig = new FtsHttpConfig();
        httpDeps.ftsReaders = deps.ftsReaders;
        httpDeps.ftsWriters = deps.ftsWriters;
        httpDeps.convertExToInfo = ConvertExceptionToErrorInfo::new;
        httpDeps.httpHandlers = new Lazy<>(new HashMap<>());
        httpDeps.server = deps.server;
        httpDeps.dateTimeProvider = deps.dateTimeProvider;
        httpDeps.ipPermissions = () -> ipPermissions;
        httpDeps.config = () -> httpConfig;

        // Handlers are constructed with httpDeps before handlerProvider is assigned below, so a
        // handler constructor must not depend on handlerProvider. Filling must also precede
        // registration, because registration reads handlers back from the map.
        fillHandlerCollection(httpDeps, httpDeps.httpHandlers.get());
        IHttpHandlerRegistrar registrar = createHttpHandlerRegistrar();
        registerHandlersMap(httpDeps.httpHandlers.get(), registrar);

        // The provider is built only after every pattern is registered, and it is then exposed
        // through a constant supplier.
        IHttpHandlerProvider handlerProvider = registrar.buildHandlerProvider();
        httpDeps.handlerProvider = () -> handlerProvider;

        return httpDeps;
    }

    /**
     * Each handler class is the key to a single instance built with the shared HTTP dependencies;
     * putting the same class again replaces the earlier instance.
     */
    public void fillHandlerCollection(FtsHttpDependencies deps, Map<Class<?>, IHttpHandler> handlers) {
        handlers.put(FtsRootHttpHandler.class, new FtsRootHttpHandler(deps));
        handlers.put(FtsInfoHttpHandler.class, new FtsInfoHttpHandler(deps));
        handlers.put(FtsChangeLogHttpHandler.class, new FtsChangeLogHttpHandler(deps));
        handlers.put(FtsIndexingStateHttpHandler.class, new FtsIndexingStateHttpHandler(deps));
        handlers.put(FtsIndexHttpHandler.class, new FtsIndexHttpHandler(deps));
        handlers.put(FtsAdminHttpHandler.class, new FtsAdminHttpHandler(deps));
        handlers.put(FtsSearchHttpHandler.class, new FtsSearchHttpHandler(deps));
        handlers.put(FtsDictionariesHttpHandler.class, new FtsDictionariesHttpHandler(deps));
        handlers.put(FtsCacheHttpHandler.class, new FtsCacheHttpHandler(deps));
        handlers.put(FtsShortLongNamesHandler.class, new FtsShortLongNamesHandler(deps));
    }

    /**
     * Looks up each handler by class; a missing key passes null to the registrar. Two pairs of
     * aliases share one instance: indexing/state with index/state, and indexing with index. The
     * specific state and short-long-names patterns are registered alongside their broader
     * prefixes, and the registrar decides which pattern matches a request.
     */
    public void registerHandlersMap(Map<Class<?>, IHttpHandler> handlers, IHttpHandlerRegistrar registrar) {
        registrar.putHandler("/*", handlers.get(FtsRootHttpHandler.class));
        registrar.putHandler("/info/*", handlers.get(FtsInfoHttpHandler.class));
        registrar.putHandler("/indexing/state/*", handlers.get(FtsIndexingStateHttpHandler.class));
        registrar.putHandler("/index/state/*", handlers.get(FtsIndexingStateHttpHandler.class));
        registrar.putHandler("/indexing/*", handlers.get(FtsIndexHttpHandler.class));
        registrar.putHandler("/index/*", handlers.get(FtsIndexHttpHandler.class));
        registrar.putHandler("/admin/*", handlers.get(FtsAdminHttpHandler.class));
        registrar.putHandler("/search/*", handlers.get(FtsSearchHttpHandler.class));
        registrar.putHandler("/dictionaries/*", handlers.get(FtsDictionariesHttpHandler.class));
        registrar.putHandler("/cache/*", handlers.get(FtsCacheHttpHandler.class));
        registrar.putHandler("/change-log/*", handlers.get(FtsChangeLogHttpHandler.class));
        registrar.putHandler("/change-log/short-long-names/*", handlers.get(FtsShortLongNamesHandler.class));
    }
}
