/*
 * Runs full-text searches over one or more indices. It turns a user query and an optional scope
 * query into one Lucene query, hands it to the search engine and wraps the raw hits as a lazily
 * read, closeable stream of found documents. search and findFragments share one path:
 * selectSearchers takes searcher references from each index, parseQuery builds a QueryBuilder, the
 * engine runs it, and getFoundDocsWithFragments maps each hit back to its index through a list
 * parallel to the searchers. The thread locale set from the query is cleared when the returned
 * stream is closed. highlightPieces parses a query on its own and marks matches in supplied text
 * without using any index.
 */
package com.e1c.fts.core;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IHaveEnumerationProps;
import com.e1c.base.collection.IKnownSize;
import com.e1c.base.collection.IReadList;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ParseException;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.time.Duration;
import com.e1c.core.Close;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.NullEnumerationProps;
import com.e1c.core.collection.ReadSet;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.exception.ParseErrorLocator;
import com.e1c.core.locale.LocaleTools;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.exception.FtsIndexClosedException;
import com.e1c.fts.api.exception.FtsParseException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.fts.api.model.FtsBaseSearchQuery;
import com.e1c.fts.api.model.FtsFoundDoc;
import com.e1c.fts.api.model.FtsFragmentsOptions;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.search.IFtsSearchTimings;
import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.fts.api.search.IFtsTextHighlighter;
import com.e1c.fts.api.search.TextHighlightRequest;
import com.e1c.fts.api.search.internal.IFtsSearcherProvider;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.lucene.analysis.api.IAnalyzerMap;
import com.e1c.lucene.convert.api.IConvertersFinder;
import com.e1c.lucene.convert.api.IFieldToFtsAttrConverters;
import com.e1c.lucene.query.EmptyQuery;
import com.e1c.lucene.query.QueryInfoCollector;
import com.e1c.lucene.query.TermCollector;
import com.e1c.lucene.query.api.IQueryParser;
import com.e1c.lucene.query.api.IQueryParserProvider;
import com.e1c.lucene.query.api.ITermsWithConstScore;
import com.e1c.lucene.query.api.ParsedQuery;
import com.e1c.lucene.query.api.QueryParserParams;
import com.e1c.lucene.query.api.RepairedQuery;
import com.e1c.lucene.search.PreloadFields;
import com.e1c.lucene.search.api.ResultItem;
import com.e1c.lucene.search.api.SearchResults;
import com.e1c.lucene.search.engine.SearchEngine;
import com.e1c.lucene.search.engine.SearchEngineQuery;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.lucene.text.api.ITextHighlighter;
import com.e1c.meta.Nullable;
import com.e1c.meta.PassNull;
import com.e1c.meta.ReturnNull;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * Оболочка над Lucene IndexSearcher
 */
public class FtsSearcher implements  IFtsSearcher, IFtsSearchTimings, IFtsTextHighlighter {

    /**
     * Factories and suppliers for converters, field checkers, query adjusters, highlighters,
     * attribute converters and the syntax repairer; each is fetched with get() at the point of
     * use.
     */
    protected final FtsSearcherDependencies deps;

    /**
     * Only titleField is read here, to add the title field to the loaded fields when titles are
     * requested.
     */
    protected final FtsSearcherConfig cfg;
    /**
     * Hands out the TermCollector that gathers terms from the user query when the caller asks for
     * them.
     */
    protected final QueryInfoCollector queryCollect = new QueryInfoCollector();

    protected final SearchEngine searchEngine;
    protected final IQueryParserProvider parserProvider;

    /**
     * Both are written by search and read through the timing getters, possibly from other threads,
     * hence volatile.
     */
    protected volatile long lastQueryTimePoint = 0;
    protected volatile long longestSearchTime = 0;

    /**
     * Supplies the stemming query analyzer for parsing and the strict-and-stem indexing analyzer
     * for highlighting.
     */
    protected final IAnalyzerMap analyzers;

    /**
     * Every dependency is required; a null argument fails here with NullPointerException rather
     * than during a later search.
     */
    public FtsSearcher(SearchEngine searchEngine, IQueryParserProvider parserProvider, IAnalyzerMap analyzers, FtsSearcherConfig cfg, FtsSearcherDependencies deps) {
        this.analyzers = Objects.requireNonNull(analyzers);
        this.parserProvider = Objects.requireNonNull(parserProvider);
        this.cfg = Objects.requireNonNull(cfg);
        this.deps = Objects.requireNonNull(deps);
        this.searchEngine = Objects.requireNonNull(searchEngine);
    }

    /**
     * A locale given by name takes precedence over a language code; with neither, the thread keeps
     * whatever locale it already has.
     */
    protected void setThreadLocale(FtsBaseSearchQuery query) {
        if (query.hasLocale()) {
            LocaleTools.setThreadLocale(LocaleTools.findLocale(query.locale));
        } else if (query.hasLanguage()) {
            LocaleTools.setThreadLocale(LocaleTools.findLocale(query.language.code));
        }
    }

    /**
     * Retries the whole select-parse-search cycle when the engine reports a closed index soon
     * after the first attempt; any other failure propagates from searchFailed. A null or empty
     * index list returns empty results before the locale is touched.
     */
    @Override
    public FtsResults search(FtsSearchQuery searchQuery, IReadList<IFtsIndex> indices) {
        final long startWait = System.currentTimeMillis();
        if (indices == null || indices.knownSize() == 0) {
            return emptyResults(searchQuery);
        }

        setThreadLocale(searchQuery);

        long startTime = 0;

        for (;;) { // Повтор, в случае, если index closed

            SelectedSearchers searchers = null;
            QueryBuilder queryBuilder = null;
            SearchResults rawResults = null;

            // Searchers are selected afresh on each pass because searchFailed closed the previous
            // set before allowing a retry.
            searchers = selectSearchers(indices);

            queryBuilder = parseQuery(analyzers, searchQuery, searchQuery.skip, searchQuery.take, searchers, indices);

            // Null means neither a user query nor a scope query produced anything, so the
            // searchers are released and empty results returned.
            if (queryBuilder == null) {
                Close.closeAll(searchers);
                return emptyResults(searchQuery);
            }

            // Replaces the zero timeout that parseQuery sets by default.
            queryBuilder.setSearchTimeout(searchQuery.searchTimeout);
            SearchEngineQuery seQuery = queryBuilder.build();

            // Set only on the first pass, so a retry keeps the original start: the retry window,
            // searchTimeMillis and waitTimeMillis all count from the first attempt, and
            // waitTimeMillis covers the selection and parsing that came before it.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }

            try {
                rawResults = searchEngine.search(seQuery);
            } catch (Exception ex) {
                // searchFailed returns only when a retry is allowed, having already closed these
                // searchers; in every other case it throws.
                searchFailed(ex, startTime, searchers);
                continue;
            }

            FtsResults results = new FtsResults();
            results.scopeQuery = searchQuery.scopeQuery;
            results.userQuery = searchQuery.userQuery;
            results.skip = searchQuery.skip;
            results.take = searchQuery.take;
            results.total = rawResults.topDocs.totalHits;
            results.streamed = true;
            results.timeExceeded = rawResults.timeExceeded;
            // An overflow limit of zero or less turns the check off; with a limit of 1000, 1500
            // hits set the flag while exactly 1000 hits do not.
            results.overflow = searchQuery.overflow > 0 && results.total > searchQuery.overflow;
            results.searchTimeMillis = System.currentTimeMillis() - startTime;
            results.waitTimeMillis = startTime - startWait;
            results.repairedQuery = queryBuilder.repairedQuery;

            // terms is set only when a user query exists and needTerms was requested.
            if (queryBuilder.terms != null) {
                results.simpleTerms = queryBuilder.terms.copyTerms();
                results.patternTerms = queryBuilder.terms.copyPatterns();
            }

            lastQueryTimePoint = startTime;
            if (results.searchTimeMillis > longestSearchTime) {
                longestSearchTime = results.searchTimeMillis;
            }

            // On overflow no documents are returned and the raw results are closed at once;
            // otherwise the stream takes them over and closes them when the caller closes it.
            if (results.overflow) {
                rawResults.close();
                results.docs = En.empty();
            } else {
                results.docs = getFoundDocsWithFragments(searchers.indices, rawResults);
            }
            return results;
        }
    }

    /**
     * Looks up fragments for the given document numbers only; an empty docNums list, like a
     * missing index list, gives empty results. Parse and engine errors are converted and thrown,
     * with no retry on a closed index.
     */
    @Override
    public FtsResults findFragments(FtsFragmentsQuery fragsQuery, IReadList<IFtsIndex> indices) {
        long startTime = System.currentTimeMillis();
        if (indices == null || indices.knownSize() == 0 || fragsQuery.docNums.isEmpty()) {
            return emptyResults(fragsQuery);
        }

        setThreadLocale(fragsQuery);

        SelectedSearchers searchers = selectSearchers(indices);

        // The skip and take passed here are placeholders; the take is replaced below by the number
        // of requested documents.
        SearchEngineQuery.Builder seQuery = parseQuery(analyzers, fragsQuery, 0, 100, searchers, indices);

        if (seQuery == null) {
            Close.closeAll(searchers);
            return emptyResults(fragsQuery);
        }

        startTime = System.currentTimeMillis() - startTime;

        SearchResults rawResults;
        try {
            // Take equals the number of requested document numbers, so three docNums give
            // setSkipTake(0, 3).
            seQuery.setSkipTake(0, fragsQuery.docNums.knownSize());
            rawResults = searchEngine.findFragments(seQuery.build(), fragsQuery.docNums);
        } catch (Exception ex) {
            // Closes the searchers while keeping the converted exception as the primary failure,
            // then rethrows it.
            RuntimeException rex = convertSearchException(ex);
            Close.closeOthers(rex, searchers);
            throw rex;
        }

        FtsResults results = new FtsResults();
        results.scopeQuery = fragsQuery.scopeQuery;
        results.userQuery = fragsQuery.userQuery;
        results.skip = 0;
        results.take = rawResults.nTake;
        results.total = rawResults.topDocs.totalHits;
        results.streamed = true;
        results.timeExceeded = rawResults.timeExceeded;
        results.overflow = false;
        results.docs = getFoundDocsWithFragments(searchers.indices, rawResults);
        results.searchTimeMillis = 0;
        results.waitTimeMillis = startTime;
        return results;
    }

    /**
     * Parses with a stub converters finder rather than one built from indices, and a syntax error
     * is not reported: it falls back to an empty boolean query before highlighting.
     */
    @Override
    public String[][] highlightPieces(TextHighlightRequest request) {

        IConvertersFinder converter = IConvertersFinder.Stub.Instance;
        Analyzer queryAnalyzer = analyzers.getDefaultAnalyzer(AnalyzerFlags.StemQuery);
        QueryParserParams params = QueryParserParams.of(queryAnalyzer);
        params.setFieldChecker(deps.fieldCheckerFactory.get().createFieldChecker(converter));
        IQueryParser parser = parserProvider.getQueryParser(params);

        Query resultQuery;
        try {
            resultQuery = parser.parseQuery(request.userQuery).resultQuery;
        } catch (ParseException ex) {
            resultQuery = EmptyQuery.booleanQuery();
        }

        // Matches are found with the strict-and-stem indexing analyzer, the same one parseQuery
        // gives the engine for highlighting, while the query itself was parsed with the stemming
        // query analyzer.
        Analyzer indexAnalyzer = analyzers.getDefaultAnalyzer(AnalyzerFlags.StrictAndStemIndexing);
        ITextHighlighter highlighter = deps.highlighterFactory.get().createHighlighter(indexAnalyzer);

        return highlighter.highlightPieces(resultQuery, request.textPieces);
    }

    /**
     * Returns normally only for an AlreadyClosedException seen less than 500 ms after the first
     * attempt started, after closing the searchers and yielding the thread. For a first attempt at
     * 1000 ms, a closed error at 1300 ms gives 300 and a retry, while the same error at 1600 ms
     * gives 600 and is thrown as FtsIndexClosedException. Any other error closes the searchers and
     * is thrown converted.
     */
    protected void searchFailed(Throwable ex, long searchStartTime, SelectedSearchers searchers) {
        // Unwraps first so a closed-index error carried inside an UncheckedError is still
        // recognised.
        ex = UncheckedError.unwrapError(ex);
        if (ex instanceof AlreadyClosedException) {
            long time = System.currentTimeMillis() - searchStartTime;
            if (time < 500) {
                Close.closeOne(searchers);
                Thread.yield();
                return;
            }
        }
        RuntimeException rex = convertSearchException(ex);
        Close.closeOthers(rex, searchers);
        throw rex;
    }

    /**
     * Adapts the engine's result items to FtsFoundDoc objects one at a time, so documents are
     * converted only as the caller reads them.
     */
    protected CloseableEnumeration<FtsFoundDoc> getFoundDocsWithFragments(IReadList<IFtsIndex> indices, SearchResults rawResults) {
        class FtsSearchResults extends NullEnumerationProps<FtsFoundDoc> implements CloseableEnumeration<FtsFoundDoc> {
            final SearchResults results;
            final IKnownSize knownSize;

            public FtsSearchResults(SearchResults results) {
                this.results = results;
                // A size is reported only when the engine's item enumeration exposes one;
                // otherwise asKnownSize returns null.
                if (results.items instanceof IHaveEnumerationProps) {
                    @SuppressWarnings("rawtypes")
					IHaveEnumerationProps props = (IHaveEnumerationProps) results.items;
                    this.knownSize = props.getProps().asKnownSize();
                } else {
                    this.knownSize = null;
                }
            }

            /**
             * Any failure closes this stream first, which also releases the raw results and the
             * thread locale. A closed index, or a ClosedByInterruptException anywhere in the
             * error, is reported as FtsIndexClosedException; everything else is rethrown
             * unchanged.
             */
            @Override
            public boolean hasMoreElements() {
                try {
                    return results.items.hasMoreElements();
                } catch (AlreadyClosedException e) {
                    Close.closeOne(e, this);
                    throw new FtsIndexClosedException(null, null, e);
                } catch (Throwable e) {
                    Close.closeOne(e, this);
                    if (ErrorTools.hasInstanceOfType(e, ClosedByInterruptException.class)) {
                        throw new FtsIndexClosedException(null, null, e);
                    }
                    throw e;
                }
            }

            @Override
            public FtsFoundDoc nextElement() {
                try {
                    ResultItem item = results.items.nextElement();
                    // readerIndex points into the searcher list, and the indices list built
                    // alongside it holds the owning index at the same position.
                    IFtsIndex idx = indices.get(item.readerIndex);
                    FtsFoundDoc doc = new FtsFoundDoc();
                    doc.indexName = idx.getIndexName();
                    doc.fragments = item.fragments;
                    doc.score = item.docScore;
                    doc.path = getPath(item.doc);
                    doc.title = item.title;
                    doc.generatedTitle = item.generatedTitle;
                    // Stored attributes are decoded with the schemas of the index the hit came
                    // from.
                    doc.attrs = convertAttrs(item.doc, idx.getSchemas());
                    doc.iReader = item.readerIndex;
                    doc.docNum = item.docNum;
                    return doc;
                } catch (AlreadyClosedException e) {
                    Close.closeOne(e, this);
                    throw new FtsIndexClosedException(null, null, e);
                } catch (Throwable e) {
                    Close.closeOne(e, this);
                    if (ErrorTools.hasInstanceOfType(e, ClosedByInterruptException.class)) {
                        throw new FtsIndexClosedException(null, null, e);
                    }
                    throw e;
                }
            }

            /**
             * Closing the stream also clears the thread locale that search or findFragments set
             * from the query.
             */
            @Override
            public void close() {
                results.close();
                LocaleTools.removeThreadLocale();
            }

			/**
			 * The stream serves as its own enumeration properties.
			 */
			public IEnumerationProps<FtsFoundDoc> getProps() {
				return this;
			}

			@Override
			public IKnownSize asKnownSize() {
				return knownSize;
			}

			/**
			 * Reports found count, total hits, skip, take and the query.
			 */
			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append("Found: "   + results.numDocs);
				sb.append(", TotalHits: "+ results.topDocs.totalHits);
				sb.append(", Skip: " + results.nSkip);
				sb.append(", Take: " + results.nTake);
				sb.append(", Query: " + results.query);
				return sb.toString();
			}
        }

        return new FtsSearchResults(rawResults);
    }

    /**
     * Carries the repaired query text and the term collector back to search alongside the engine
     * query, since the base builder has no place for them.
     */
    protected static class QueryBuilder extends SearchEngineQuery.Builder {
        public String repairedQuery = null;
        public TermCollector terms = null;

        public QueryBuilder setRepairedQuery(String repairedQuery) {
            this.repairedQuery = repairedQuery;
            return this;
        }

        public QueryBuilder setTerms(TermCollector terms) {
            this.terms = terms;
            return this;
        }
    }

    /**
     * Returns null when neither a user query nor a scope query is present. A user-query syntax
     * error goes through tryRepairQuery, while a scope-query syntax error always becomes
     * FtsParseException.
     */
    @ReturnNull
    protected QueryBuilder parseQuery(IAnalyzerMap analyzers, FtsBaseSearchQuery query, int nSkip, int nTake, SelectedSearchers searchers, IReadList<IFtsIndex> indices) {

        // The converters finder is built from the indices being searched and shared by the field
        // checker, query adjuster, parser and getFieldsToLoad.
        IConvertersFinder converter = deps.convertersFinderFactory.get().createConvertersFinder(indices);
        Analyzer queryAnalyzer = analyzers.getDefaultAnalyzer(AnalyzerFlags.StemQuery);
        QueryParserParams params = QueryParserParams.of(queryAnalyzer);

        String userQuery = query.formattedUserQuery();
        // A formatted user query ending in ",!," makes the parser use an empty set of terms with
        // constant score.
        if (userQuery.endsWith(",!,")) {
            params.setTermsWithConstScore(ITermsWithConstScore.Empty);
        }
        params.setFieldChecker(deps.fieldCheckerFactory.get().createFieldChecker(converter));
        params.setQueryAdjuster(deps.queryAdjusterFactory.get().createQueryAdjuster(converter));
        params.setAdditionSearchFields(query.additionSearchFields);
        params.setConvertersFinder(converter);

        RepairedQuery<ParsedQuery> repairedQuery = null;
        IQueryParser parser = parserProvider.getQueryParser(params);
        ParsedQuery qUser;
        try {
            // An empty formatted user query is treated as absent rather than parsed.
            qUser = userQuery.isEmpty() ? null : parser.parseQuery(userQuery);
        } catch (ParseException ex) {
            repairedQuery = tryRepairQuery(query, parser, ex);
            qUser = repairedQuery.parseResult;
        }

        ParsedQuery qScope;
        try {
            qScope = query.hasScopeQuery() ? parser.parseQuery(query.scopeQuery) : null;
        } catch (ParseException ex) {
            throw new FtsParseException(ex);
        }

        Query resultQuery = combineQueries(qUser, qScope);
        if (resultQuery == null) {
            return null;
        }

        // Only these stored fields are loaded for each hit, which limits what convertAttrs,
        // getPath and titles can see.
        Set<String> fieldsToLoad = getFieldsToLoad(query, resultQuery, indices, converter);

		// The timeout starts at zero and search overrides it; findFragments overrides skip and
		// take.
		QueryBuilder result = (QueryBuilder) new QueryBuilder()
            .setQuery(resultQuery)
            .setHighlightAnalyzer(analyzers.getDefaultAnalyzer(AnalyzerFlags.StrictAndStemIndexing))
            .setFragmentConfig(makeFragmentConfig(query.fragmentsOpt))
            .setSearchers(searchers.searchers)
            .setFieldsToLoad(ReadSet.of(fieldsToLoad))
            .setNeedFragments(query.needFragments)
            .setSearchTimeout(Duration.ZERO)
            .setNeedTitles(query.needTitles())
            .setTitleFromContent(true)
            .setSkipTake(nSkip, nTake);

        if (qUser != null) {
            // The easterEgg text of the parsed user query is split on spaces into flag tokens for
            // tuneQuery.
            tuneQuery(result, Str.split(qUser.easterEgg, ' '));

            // Terms come from the user query only; a scope query adds none.
            if (query.needTerms) {
                TermCollector terms = queryCollect.newTermCollector();
                terms.addTerms(qUser.resultQuery);

                result.setTerms(terms);
            }
        }

        if (repairedQuery != null) {
            result.setRepairedQuery(repairedQuery.repairedQuery);
        }

        return result;
    }

    /**
     * With auto repair off, the error is relocated and thrown as FtsParseException. Otherwise the
     * repairer gets the raw user query, the error and a function that applies the query format to
     * each candidate text before parsing it; if repair itself fails with a parse error, that error
     * is relocated and thrown.
     */
    protected RepairedQuery<ParsedQuery> tryRepairQuery(FtsBaseSearchQuery query, IQueryParser parser, ParseException error) throws FtsParseException {
        if (!query.syntaxErrorAutoRepair) {
            relocateErrorToUserQuery(error, query);
            throw new FtsParseException(error);
        }
        Function<String, ParsedQuery> parseQuery = q -> parser.parseQuery(query.formattedUserQuery(q));
        try {
            return deps.syntaxRepairman.get().repairQuery(query.userQuery, error, parseQuery);

        } catch (ParseException ex) {
            relocateErrorToUserQuery(ex, query);
            throw new FtsParseException(ex);
        }
    }

    /**
     * Relocation happens only when a user query format is set; the error is then moved into the
     * scope of the raw user query text by ParseErrorLocator.
     */
    protected void relocateErrorToUserQuery(ParseException error, FtsBaseSearchQuery query) {
        if (query.userQueryFormat != null) {
            new ParseErrorLocator().relocateToScope(error, query.userQuery);
        }
    }

    /**
     * Without options the builder receives null. The engine's fragment settings are cloned, so
     * overriding size, tags, count, encoder and presentable-text usage does not change the shared
     * engine configuration.
     */
    @PassNull
    protected FragmentConfig makeFragmentConfig(@Nullable FtsFragmentsOptions opt) {
        if (opt == null)
            return null;

        FragmentConfig cfg = searchEngine.getConfig().fragCfg.clone();
        cfg.fragmentSize = opt.fragmentSize;
        cfg.openTag = opt.openTag;
        cfg.closeTag = opt.closeTag;
        cfg.maxNumFragments = opt.maxNumFragments;
        cfg.encoder = opt.encoder;
        cfg.presentableTextUsage = opt.presentableTextUsage;

        return cfg;
    }

    /**
     * Each recognised token switches one engine option: "..." drops span-near limits, ".!."
     * enables multi-threaded search, ".,." turns off new multi-term constant scores and "!!" turns
     * off scoring. Unknown tokens are ignored and repeats change nothing further.
     */
    protected void tuneQuery(SearchEngineQuery.Builder query, List<String> flags) {
        for (String flag : flags) {
            if (flag.equals("...")) {
                query.setUseSpanNearQueryLimits(false);
            }
            if (flag.equals(".!.")) {
                query.setMultiThreadSearch(true);
            }
            if (flag.equals(".,.")) {
                query.setNewMultiTermConstScores(false);
            }
            if (flag.equals("!!")) {
                query.setNoScoring(true);
            }
        }
    }

    /**
     * The user query must match and drives scoring, while the scope query is a FILTER clause,
     * which in Lucene restricts matches without adding to the score. With only one present it is
     * used directly; with neither the result is null.
     */
    protected Query combineQueries(@Nullable ParsedQuery qUser, @Nullable ParsedQuery qScope) {
        Query result = null;
        if (qUser != null && qScope != null) {
            result = new BooleanQuery.Builder()
                .add(qUser.resultQuery, BooleanClause.Occur.MUST)
                .add(qScope.resultQuery, BooleanClause.Occur.FILTER)
                .build();
        } else if (qUser != null) {
            result = qUser.resultQuery;
        } else if (qScope != null) {
            result = qScope.resultQuery;
        }
        return result;
    }

    /**
     * Two parallel lists of equal length: position i holds a searcher reference and the index it
     * came from, so an engine reader index maps back to its index.
     */
    protected static class SelectedSearchers implements Closeable {
        public final IReadList<ISharedRef<IndexSearcher>> searchers;
        public final IReadList<IFtsIndex> indices;

        public SelectedSearchers(IReadList<ISharedRef<IndexSearcher>> searchers, IReadList<IFtsIndex> indices) {
            this.searchers = searchers;
            this.indices = indices;
            // Lists of different sizes are rejected with IllegalArgumentException.
            if (indices.knownSize() != searchers.knownSize()) {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Closing releases every searcher reference; the indices themselves are not closed.
         */
        @Override
        public void close() throws IOException {
            Close.closeAll(searchers.getEnumeration());
        }
    }

    /**
     * An index may contribute several searchers and is repeated once for each: index A with two
     * searchers and B with one give searchers [a1, a2, b1] and indices [A, A, B], so reader index
     * 2 maps to B. Every index must implement IFtsSearcherProvider.
     */
    protected SelectedSearchers selectSearchers(IReadList<IFtsIndex> sourceIndices) {

        LineList<ISharedRef<IndexSearcher>> searchers = new LineList<>(sourceIndices.knownSize());
        LineList<IFtsIndex> indices = new LineList<>(sourceIndices.knownSize());
        try {
	        for (int i = 0; i < sourceIndices.knownSize(); ++i) {
	            IFtsIndex index = sourceIndices.get(i);
	            ISharedRef<?>[] searcherRefs = ((IFtsSearcherProvider) index).getSearchers();
	            for (ISharedRef<?> ref : searcherRefs) {
	                @SuppressWarnings("unchecked")
					ISharedRef<IndexSearcher> s = (ISharedRef<IndexSearcher>) ref;
	                searchers.add(s);
	                indices.add(index);
	            }
	        }
		} catch(Throwable e) {
			// On any failure, including a failed cast, references already taken are closed before
			// the error is rethrown.
			Close.closeOthers(e, searchers);
			throw e;
		}
        return new SelectedSearchers(searchers, indices);
    }

    /**
     * The path comes from the text attribute named path; a hit without it gets an empty string.
     */
    protected String getPath(Map<String, IndexableField> preloadFields) {
        IndexableField field = preloadFields.get(FtsAttrId.makeFullName("path", FtsType.Text));
        return field != null ? field.stringValue() : "";
    }

    /**
     * Closed channels and already-closed Lucene readers, whether thrown directly or found as the
     * cause of an IOException, become FtsIndexClosedException; anything else is wrapped as
     * unchecked by UncheckedError.
     */
    protected RuntimeException convertSearchException(Throwable ex) {
        ex = UncheckedError.unwrapError(ex);
        if (ex instanceof ClosedChannelException || ex instanceof AlreadyClosedException) {
            return new FtsIndexClosedException(null, null, ex);
        } else if (ex instanceof IOException && ErrorTools.hasCauseOfType(ex, ClosedChannelException.class)) {
            return new FtsIndexClosedException(null, null, ex);
        } else {
        	return UncheckedError.wrapError(ex);
        }
    }

    /**
     * The schema is chosen by the version in the document's _ver field, falling back to the
     * index's latest schema when the field is absent. Fields that the schema does not define or
     * does not mark as stored are skipped, so the result may be shorter than the loaded field set.
     */
    protected List<FtsAttr> convertAttrs(PreloadFields preloadFields, IFtsIndexSchemas idxSchemas) {
        List<FtsAttr> result = new ArrayList<>(preloadFields.size());
        Number schemaVersion = getSchemaVersion(preloadFields);
        IFtsDocSchema schema = schemaVersion != null ? idxSchemas.getSchema(schemaVersion.intValue()) : idxSchemas.getLastSchema();
        IFieldToFtsAttrConverters converters = deps.fieldToAttrConverters.get();
        for (Map.Entry<String, IndexableField> kv : preloadFields.entrySet()) {
            String fieldName = kv.getKey();
            IndexableField field = kv.getValue();
            FtsAttrId attrId = FtsAttrId.parse(fieldName);
            FtsAttrDef fieldInfo = schema.getAttr(attrId.id);
            if (fieldInfo == null || !fieldInfo.stored)
                continue;
            // The converter is selected by the attribute's declared type and applied through a raw
            // cast.
            IDirectConvert<IndexableField, FtsAttr> fieldToAttr = (IDirectConvert) converters.getConverter(fieldInfo.type);
            result.add(fieldToAttr.convert(field));
        }
        return result;
    }

    /**
     * Always loads every unique-key field of the indices and _ver, which convertAttrs uses to pick
     * the schema. The title field is added when titles are needed, and each requested attribute
     * adds the fields the converters finder maps it to. The set removes duplicates when several
     * indices or attributes share a field.
     */
    public Set<String> getFieldsToLoad(FtsBaseSearchQuery userQuery, Query resultQuery, IReadList<IFtsIndex> indices, IConvertersFinder converter) {
        Set<String> result = new HashSet<>();
        addUniqueKeyFields(result, indices);
        result.add("_ver");
        if (userQuery.needTitles()) {
            result.add(cfg.titleField);
        }
        IReadList<String> userAttrs = userQuery.attrs;
        if (userAttrs != null) {
        	int s = userAttrs.knownSize();
            for (int i = 0; i < s; ++i) {
            	String attr = userAttrs.get(i);
                result.addAll(converter.attrToFields(attr));
            }
        }
        return result;
    }

    /**
     * Start time, in epoch milliseconds, of the most recent successful search, or zero before any.
     */
    @Override
    public final long lastQueryTimePoint() {
        return lastQueryTimePoint;
    }

    /**
     * Longest searchTimeMillis seen by search so far, or zero before any search.
     */
    public final long longestSearchTime() {
        return longestSearchTime;
    }

    /**
     * Adds the full names of attributes marked uniqueKey in each index's latest schema. The loop
     * stops at the first index whose latest schema is null, so for indices A, B, C where B has no
     * schema only the keys of A are added.
     */
    public static Set<String> addUniqueKeyFields(Set<String> result, IReadList<IFtsIndex> indices) {
        int size = indices.knownSize();
        for (int i = 0; i < size; i++) {
            IFtsIndex idx = indices.get(i);
            IFtsDocSchema schema = idx.getSchemas().getLastSchema();
            if (schema == null) {
                return result;
            }
            schema.getAttrs().forEach((attrId, attrDef) -> {
                if (attrDef.uniqueKey) {
                    result.add(FtsAttrId.makeFullName(attrDef));
                }
            });
        }
        return result;
    }

    /**
     * Returns null when the document has no _ver field.
     */
    public static Number getSchemaVersion(Map<String, IndexableField> preloadFields) {
        IndexableField field = preloadFields.get("_ver");
        return field == null ? null : field.numericValue();
    }

    /**
     * Echoes the query's paging with no documents, a zero total and streamed set to false.
     */
    public static FtsResults emptyResults(FtsSearchQuery searchQuery) {
        FtsResults em = new FtsResults();
        em.userQuery = searchQuery.userQuery;
        em.scopeQuery = searchQuery.scopeQuery;
        em.skip = searchQuery.skip;
        em.take = searchQuery.take;
        em.docs = En.empty();
        em.streamed = false;
        em.total = 0;
        return em;
    }

    /**
     * For fragments the take is the number of requested document numbers.
     */
    public static FtsResults emptyResults(FtsFragmentsQuery fragQuery) {
        FtsResults em = new FtsResults();
        em.userQuery = fragQuery.userQuery;
        em.scopeQuery = fragQuery.scopeQuery;
        em.skip = 0;
        em.take = fragQuery.docNums.knownSize();
        em.docs = En.empty();
        em.streamed = false;
        em.total = 0;
        return em;
    }
}
