/*
 * Exposes the full-text-search API as small facades built on one shared FtsRootDependencies. The
 * constructor builds the admin and info facades once. Each per-database facade is created anew on
 * every accessor call through overridable factory methods. Those facades hold only the database
 * name and look up the database through deps.server at the start of every operation, so creating
 * one never touches the database. close() releases deps only when the MustClose wrapper asked for
 * it, while admin().stop() closes deps unconditionally. Most accessors call deps.checkClosed()
 * first; info(dbName), cache(dbName) and dictionaries(dbName) do not.
 */
package com.e1c.fts.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.MustClose;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.funcs.Consumer;
import com.e1c.base.io.IDataPackageSender;
import com.e1c.base.time.IDateTime;
import com.e1c.core.text.Regexes;
import com.e1c.core.text.Str;
import com.e1c.fts.api.cache.IFtsRemoteCache;
import com.e1c.fts.api.changes.FtsCommittedPoint;
import com.e1c.fts.api.changes.FtsLogCountsByType;
import com.e1c.fts.api.changes.FtsLogEvent;
import com.e1c.fts.api.changes.FtsLogRecord;
import com.e1c.fts.api.changes.FtsLogTotalSize;
import com.e1c.fts.api.changes.FtsShortLongNamesDict;
import com.e1c.fts.api.changes.FtsShortLongNamesHeader;
import com.e1c.fts.api.core.CalcStateFlags;
import com.e1c.fts.api.core.ClearDbFlags;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.core.IFtsDbName;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.core.IFtsServer;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.IFtsAllDictionaries;
import com.e1c.fts.api.dictionaries.IFtsDbDictionariesManager;
import com.e1c.fts.api.dictionaries.IFtsSynonymEnumeration;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.dictionaries.Synonym;
import com.e1c.fts.api.dictionaries.SynonymGroup;
import com.e1c.fts.api.exception.FtsDbNotFoundException;
import com.e1c.fts.api.facade.IFtsAdminFacade;
import com.e1c.fts.api.facade.IFtsChangeLogFacade;
import com.e1c.fts.api.facade.IFtsDbInfoFacade;
import com.e1c.fts.api.facade.IFtsDbRemoteCacheFacade;
import com.e1c.fts.api.facade.IFtsDictionariesFacade;
import com.e1c.fts.api.facade.IFtsFacade;
import com.e1c.fts.api.facade.IFtsIndexFacade;
import com.e1c.fts.api.facade.IFtsIndexingStateFacade;
import com.e1c.fts.api.facade.IFtsInfoFacade;
import com.e1c.fts.api.facade.IFtsSearchFacade;
import com.e1c.fts.api.facade.IFtsShortLongNamesFacade;
import com.e1c.fts.api.model.FtsDbState;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsHighFreqTerms;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.fts.api.search.IFtsTextHighlighter;
import com.e1c.fts.api.search.TextHighlightRequest;
import com.e1c.fts.api.storage.FinishReindexFlags;
import com.e1c.fts.core.internal.FtsDataPackageSender;
import com.e1c.meta.IsFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Implement main FTS API operations.
 */
public class FtsFacadeApi implements IFtsFacade {
	
	/**
	 * Shared by every facade handed out; the server, clock and term statistics are each taken from
	 * it with get() when an operation needs them.
	 */
	protected final FtsRootDependencies deps;
	/**
	 * Copied from MustClose.mustClose; it decides whether close() releases deps, so a facade built
	 * over dependencies owned elsewhere leaves them open.
	 */
	protected final boolean closeDeps;
	/**
	 * Built once in the constructor and returned by every admin() call, unlike the per-database
	 * facades, which are recreated on each request.
	 */
	protected final IFtsAdminFacade admin;
	protected final IFtsInfoFacade info;
	
	/**
	 * deps must be assigned before the two factory calls, because both receive this.deps. A null
	 * obj fails here with NullPointerException before any facade is built.
	 */
	public FtsFacadeApi(final MustClose<FtsRootDependencies> deps) {
		this.closeDeps = deps.mustClose;
		this.deps = Objects.requireNonNull(deps.obj);
		this.admin = createAdminFacade(this.deps);
		this.info = createInfoFacade(this.deps);
	}
	
	/**
	 * Create the facade. Must call the {@link #close()} method to release
	 * resources.
	 */
	public FtsFacadeApi(final FtsConfigs cfg) {
		// This facade created the dependencies itself, so MustClose.yes makes close() release
		// them.
		this(MustClose.yes(new FtsDepsFactory().createRootDependencies(cfg)));
	}
	
	@Override
	public IFtsIndexFacade index(String dbName) {
		// The closed check happens only here; the returned IndexFacade does not repeat it and
		// resolves the database on each of its own operations.
		deps.checkClosed();
		return createIndexFacade(dbName, deps);
	}

	@Override
	public IFtsSearchFacade search(String dbName) {
		deps.checkClosed();
		return createSearchFacade(dbName, deps);
	}
	
	@Override
	public IFtsDbInfoFacade info(String dbName) {
		// No closed check; deps is touched only when one of the returned facade's methods runs.
		return createDbInfoFacade(dbName, deps);
	}

	@Override
	public IFtsDbRemoteCacheFacade cache(String dbName) {
		// deps.server.get() runs now, so the remote-cache facade keeps this server instance rather
		// than deps.
		return createDbRemoteCacheFacade(dbName, deps);
	}
	
	@Override
	public IFtsAdminFacade admin() {
		deps.checkClosed();
		return admin;
	}

	@Override
	public IFtsInfoFacade info() {
		deps.checkClosed();
		return info;
	}
	
	@Override
	public IFtsDictionariesFacade dictionaries(final String dbName) {
		// Like info(dbName) and cache(dbName), this creates the facade without checking whether
		// deps is closed.
		return createDictionariesFacade(dbName, deps);
	}

	@Override
	public IFtsChangeLogFacade changeLog(String dbName) {
		deps.checkClosed();
		return createChangeLogFacade(dbName, deps);
	}

	@Override
	public IFtsIndexingStateFacade indexingState(String dbName) {
		deps.checkClosed();
		return createIndexingStateFacade(dbName, deps);
	}

	@Override
	public IFtsShortLongNamesFacade shortLongNames(final String dbName) {
		deps.checkClosed();
		return createShortLongNamesFacade(dbName, deps);
	}
	
	@Override
	public void close() {
		// When the dependencies were passed in with mustClose false, close() does nothing at all.
		if (closeDeps) {
			deps.close();
		}
	}
		
	@IsFactory
	protected IFtsInfoFacade createInfoFacade(final FtsRootDependencies deps) {
		return new InfoFacade(deps);
	}
	
	@IsFactory
	protected IFtsAdminFacade createAdminFacade(final FtsRootDependencies deps) {
		return new AdminFacade(deps);
	}
	
	@IsFactory
	protected IFtsIndexFacade createIndexFacade(final String dbName, final FtsRootDependencies deps) {
		return new IndexFacade(dbName, deps);
	}
	
	@IsFactory
	protected IFtsSearchFacade createSearchFacade(final String dbName, final FtsRootDependencies deps) {
		return new SearchFacade(dbName, deps);
	}
	
	@IsFactory
	protected IFtsChangeLogFacade createChangeLogFacade(final String dbName, final FtsRootDependencies deps) {
		return new ChangeLogFacade(dbName, deps);
	}

	@IsFactory
	protected IFtsIndexingStateFacade createIndexingStateFacade(final String dbName, 
	final FtsRootDependencies deps) {
		return new IndexingStateFacade(dbName, deps);
	}

	@IsFactory
	protected IFtsShortLongNamesFacade createShortLongNamesFacade(final String dbName,
	final FtsRootDependencies deps) {
		return new FtsShortLongNamesFacade(dbName, deps);
	}

	@IsFactory
	protected IFtsDbInfoFacade createDbInfoFacade(final String dbName, final FtsRootDependencies deps) {
		return new FtsDbInfoFacade(dbName, deps);
	}

	@IsFactory
	protected IFtsDbRemoteCacheFacade createDbRemoteCacheFacade(final String dbName,
	final FtsRootDependencies deps) {
		// Receives the server instead of deps, so later calls on this facade never pass through
		// deps.checkClosed.
		return new FtsDbRemoteCacheFacade(dbName, deps.server.get());
	}

	@IsFactory
	protected IFtsDictionariesFacade createDictionariesFacade(final String dbName,
	final FtsRootDependencies deps) {
		return new FtsDictionariesFacade(dbName, deps);
	}

	/**
	 * Base for the per-database facades. It stores a non-null name and deps and keeps no
	 * IFtsDatabase reference between calls.
	 */
	protected static class BaseDbFacade implements IFtsDbName {
		protected final String dbName;
		protected final FtsRootDependencies deps;

		public BaseDbFacade(final String dbName, final FtsRootDependencies deps) {
			this.dbName = Objects.requireNonNull(dbName);
			this.deps = Objects.requireNonNull(deps);
		}

		/**
		 * Every operation starts here, so each call repeats the server lookup. For an unknown name
		 * the server's FtsDbNotFoundException propagates unless the caller catches it, as several
		 * facades below do.
		 */
		protected IFtsDatabase getOrOpenDatabase() {
			return deps.server.get().getOrOpenDatabase(dbName);
		}

		@Override
		public String getDbName() {
			return dbName;
		}
	}

	protected static class IndexFacade extends BaseDbFacade implements IFtsIndexFacade {
		public IndexFacade(final String dbName, final FtsRootDependencies deps) {
			super(dbName, deps);
		}
		
		@Override
		public void index(FtsDocset docset) {
			final IFtsDatabase db = getOrOpenDatabase();
			// The index name comes from the docset's schema id, so a whole docset goes into a
			// single index.
			final String indexName = docset.schema.getId().getIndexName();
			// getOrCreateIndex creates a missing index, so indexing into a new name needs no
			// setup; isNew is ignored.
			final MaybeNew<IFtsIndex> index = db.getOrCreateIndex(indexName);
			final IFtsIndexer indexer = index.obj.getIndexer();
			indexer.index(docset);
		}

		@Override
		public void startReindex(final String indexName) {
			final IFtsDatabase db = getOrOpenDatabase();
			// Starting a reindex may create the index, while finishReindex uses getExistingIndex,
			// so the index must exist by the time the reindex is finished.
			final MaybeNew<IFtsIndex> index = db.getOrCreateIndex(indexName);
			index.obj.getIndexer().startReindex();
		}

		@Override
		public void finishReindex(final String indexName) {
			final IFtsDatabase db = getOrOpenDatabase();
			final IFtsIndex index = db.getExistingIndex(indexName);
			IFtsIndexer indexer = index.getIndexer();
			// FinishReindexFlags.None finishes the reindex without extra options.
			indexer.finishReindex(FinishReindexFlags.None);
		}
		
		@Override
		public void remove(String indexName, String searchQuery) {
			final IFtsDatabase db = getOrOpenDatabase();
			IFtsIndex index = db.getExistingIndex(indexName);
			IFtsIndexer indexer = index.getIndexer();
			indexer.remove(searchQuery);
		}
		
		@Override
		public void removeIndex(String indexName) {
			// The cast requires the server's database object to also implement IFtsDatabaseAdmin;
			// otherwise ClassCastException is thrown before anything is removed.
			final IFtsDatabaseAdmin db = (IFtsDatabaseAdmin) getOrOpenDatabase();
			db.removeIndex(indexName);
		}

		@Override
		public void freezeIndex(String indexName) {
			final IFtsDatabase db = getOrOpenDatabase();
			IFtsIndexer indexer = db.getExistingIndex(indexName).getIndexer();
			indexer.freeze();
		}
		
		@Override
		public void freezeDb() {
			final IFtsDatabase db = getOrOpenDatabase();
			((IFtsDatabaseAdmin) db).freeze();
		}
		
		@Override
		public void unfreezeIndex(String indexName) {
			final IFtsDatabase db = getOrOpenDatabase();
			IFtsIndexer indexer = db.getExistingIndex(indexName).getIndexer();
			indexer.unfreeze();
		}
		
		@Override
		public void unfreezeIndex(String indexName, String recipient) {
			final IFtsDatabase db = getOrOpenDatabase();
			IFtsIndexer indexer = db.getExistingIndex(indexName).getIndexer();
			// The sender is looked up from the recipient string; null means no package sender
			// matched it.
			final IDataPackageSender sender = FtsDataPackageSender.getPackageSender(recipient, db, indexName);
			// There are three outcomes. A known recipient unfreezes with its sender. An empty
			// recipient does a plain unfreeze. A non-empty unknown recipient throws
			// UnsupportedOperationException and leaves the index frozen.
			if (sender == null) {
				if (Str.isNotEmpty(recipient)) {
					throw new UnsupportedOperationException("Unknown recipient: " + recipient);
				}
				indexer.unfreeze();
			} else {
				indexer.unfreeze(sender); 
			}
		}
		
		@Override
		public void unfreezeDb() {
			final IFtsDatabase db = getOrOpenDatabase();
			((IFtsDatabaseAdmin) db).unfreeze();
		}
		
		@Override
		public void unfreezeDb(String recipient) {
			final IFtsDatabase db = getOrOpenDatabase();
			// Unlike unfreezeIndex with a recipient, the sender is built directly from recipient
			// and dbName with no lookup, so no unknown-recipient error can arise here.
			final FtsDataPackageSender sender = new FtsDataPackageSender(recipient, dbName);
			((IFtsDatabaseAdmin) db).unfreeze(sender);
		}
	}

	protected static class SearchFacade extends BaseDbFacade implements IFtsSearchFacade {
		public SearchFacade(String dbName, final FtsRootDependencies deps) {
			super(dbName, deps);
		}
		
		@Override
		public FtsResults search(final FtsSearchQuery query) {
			final IFtsDatabase db = getOrOpenDatabase();
			// The searcher belongs to the database; query.indices is only a filter that the
			// database turns into concrete indices.
			final IFtsSearcher searcher = db.getSearcher();
			// Only the indices returned by selectAvailableIndices are searched. Which named
			// indices qualify is decided by the database, not here.
			final IReadList<IFtsIndex> indices = db.selectAvailableIndices(query.indices);
			return searcher.search(query, indices);
		}

		@Override
		public FtsResults findFragments(final FtsFragmentsQuery fragsQuery) {
			final IFtsDatabase db = getOrOpenDatabase();
			final IFtsSearcher searcher = db.getSearcher();
			final IReadList<IFtsIndex> indices = db.selectAvailableIndices(fragsQuery.indices);
			return searcher.findFragments(fragsQuery, indices);
		}

		@Override
		public String[][] highlightPieces(final TextHighlightRequest request) {
			final IFtsDatabase db = getOrOpenDatabase();
			// Highlighting is reached through the database's user services and works on the
			// request alone, with no index selection.
			final IFtsTextHighlighter highlighter = db.getUserServices().getTextHighlighter();
			return highlighter.highlightPieces(request);
		}
	}
	
	/**
	 * Operations with registered databases.
	 */
	protected static class AdminFacade implements IFtsAdminFacade {
		protected final FtsRootDependencies deps;

		public AdminFacade(final FtsRootDependencies deps) {
			this.deps = Objects.requireNonNull(deps);
		}
		
		@Override
		public boolean registerDb(final FtsDbInitParams dbParams) {
			// Delegates with null dictionaries, so a newly created database gets no dictionaries
			// applied.
			return registerDb(dbParams, null);
		}

		/**
		 * Returns true only when the server created the database during this call. For an existing
		 * one, the existing database is reused and false is returned.
		 */
		@Override
		public boolean registerDb(String customDbPath, final FtsDbInitParams dbParams) {
			deps.checkClosed();
			final IFtsServer dbs = deps.server.get();
			final MaybeNew<IFtsDatabase> db = dbs.getOrCreateDatabase(customDbPath, dbParams);
			return db.isNew;
		}
		
		@Override
		public boolean registerDb(final FtsDbInitParams dbParams, 
		MustClose<IFtsAllDictionaries> dictionaries) {
			deps.checkClosed();
			final IFtsServer dbs = deps.server.get();
			final MaybeNew<IFtsDatabase> db = dbs.getOrCreateDatabase(dbParams);
			// Dictionaries are saved and applied only to a newly created database; for an existing
			// database they are not applied.
			if (db.isNew && dictionaries != null) {
				final IFtsDbDictionariesManager manager = db.obj.getUserServices().getDictionariesManager();
				manager.saveAndApplyDictionaries(dictionaries);
			}			
			return db.isNew;
		}

		@Override
		public boolean registerDb(String customDbPath, final FtsDbInitParams dbParams, 
		MustClose<IFtsAllDictionaries> dictionaries) {
			deps.checkClosed();
			final IFtsServer dbs = deps.server.get();
			final MaybeNew<IFtsDatabase> db = dbs.getOrCreateDatabase(customDbPath, dbParams);
			if (db.isNew && dictionaries != null) {
				final IFtsDbDictionariesManager manager = db.obj.getUserServices().getDictionariesManager();
				manager.saveAndApplyDictionaries(dictionaries);
			}			
			return db.isNew;
		}
		
		@Override
		public boolean clearDb(String dbName) {
			deps.checkClosed();
			IFtsServer dbs = deps.server.get();
			// FtsDbNotFoundException becomes false. Other failures from opening or clearing
			// propagate. The RemoveAllLogs flag is passed to clearDb.
			try {
				((IFtsDatabaseAdmin) dbs.getOrOpenDatabase(dbName))
					.clearDb(ClearDbFlags.RemoveAllLogs);
				return true;
			} catch (FtsDbNotFoundException ex) {
				return false;
			}
		}
		
		@Override
		public boolean closeDb(String dbName) {
			deps.checkClosed();
			IFtsServer dbs = deps.server.get();
			return dbs.closeDb(dbName);
		}
		
		@Override
		public void removeDb(String dbName) {
			deps.checkClosed();
			IFtsServer dbs = deps.server.get();
			dbs.removeDb(dbName);
		}

		@Override
		public void stop() {
			// This closes the shared deps regardless of the outer closeDeps flag, so every facade
			// built on the same deps sees the closed state afterwards.
			deps.close();
		}
		
		@Override
		public boolean stopped() {
			return deps.isClosed();
		}

		@Override
		public boolean acquire() {
			// Only reports whether deps is still open. It takes no lock and counts no reference,
			// so there is nothing to release afterwards.
			return !deps.isClosed();
		}

	}
	
	/**
	 * Get information about FTS server.
	 */
	protected static class InfoFacade implements IFtsInfoFacade {
		protected final FtsRootDependencies deps;

		public InfoFacade(FtsRootDependencies deps) {
			this.deps = Objects.requireNonNull(deps);
		}

		@Override
		public boolean ping() {
			// A local liveness check: true until deps has been closed by close() or stop().
			return !deps.isClosed();
		}
	}

	protected static class ChangeLogFacade extends BaseDbFacade implements IFtsChangeLogFacade {

		public ChangeLogFacade(final String dbName, final FtsRootDependencies deps) {
			super(dbName, deps);
		}

		@Override
		public boolean hasRecords(IDateTime fromInclusive) {
			// Change-log access always goes through the database's useChangeLog callback, which
			// returns the lambda's result to the caller.
			return getOrOpenDatabase().useChangeLog(log -> log.hasRecords(fromInclusive));
		}

		@Override
		public long countRecords(IDateTime fromInclusive) {
			return getOrOpenDatabase().useChangeLog(log -> log.countRecords(fromInclusive));
		}

		@Override
		public ILineList<FtsLogRecord> readRecords(IDateTime fromInclusive, IDateTime toExclusive, 
		int maxCount) {
			return getOrOpenDatabase().useChangeLog(log -> log.read(fromInclusive, toExclusive, 
				maxCount));
		}

		@Override
		public void writeEvents(Enumeration<FtsLogEvent> events) {
			// Whatever log.write returns is discarded.
			getOrOpenDatabase().useChangeLog(log -> log.write(events));
		}

		@Override
		public IDateTime currentTime() {
			// The time comes from the shared dateTimeProvider, so unlike the other methods this
			// one does no database lookup.
			return deps.dateTimeProvider.get().currentTime();
		}

		@Override
		public IDateTime getNextTimeToRemoveLogs() {
			return getOrOpenDatabase().useChangeLog(log -> log.getNextTimeToRemoveLogs());
		}

		@Override
		public int removeOutOfUseLogFiles() {
			return getOrOpenDatabase().useChangeLog(log -> log.removeOutOfUseLogFiles());
		}

		@Override
		public FtsLogTotalSize calcLogSizes() {
			return getOrOpenDatabase().<FtsLogTotalSize>useChangeLog(log -> log.calcLogSizes());
		}

		@Override
		public FtsLogCountsByType collectStatistics(final String typeRegex, final IDateTime fromInclusive, 
		final IDateTime toExclusive) {
			// The pattern is obtained once, before the lambda runs, and the same Pattern is passed
			// to collectStatistics.
			final Pattern regex = Regexes.getPattern(typeRegex);
			return getOrOpenDatabase().useChangeLog(log -> log.collectStatistics(regex, fromInclusive, 
				toExclusive));
		}
	}

	protected static class IndexingStateFacade extends BaseDbFacade implements IFtsIndexingStateFacade {

		public IndexingStateFacade(final String dbName, final FtsRootDependencies deps) {
			super(dbName, deps);
		}

		@Override
		public void commitPoint(final IDateTime point) {
			// The lambda returns 1 only to give useChangeLog a result; commitPoint ignores it.
			getOrOpenDatabase().useChangeLog(log -> { log.getIndexingState().commitPoint(point); return 1; });
		}

		@Override
		public int getRecordCount() {
			// A missing database reads as zero records instead of an error; other exceptions still
			// propagate.
			try {
				return getOrOpenDatabase().useChangeLog(log -> log.getIndexingState().getRecordCount());
			} catch (FtsDbNotFoundException ex) {
				return 0;
			}
		}

		@Override
		public FtsCommittedPoint[] getLastCommittedPoints(final int count) {
			try {
				return getOrOpenDatabase().useChangeLog(log -> log.getIndexingState()
					.getLastCommittedPoints(count));
			} catch (FtsDbNotFoundException ex) {
				// An unknown database yields an empty array, never null, so callers can iterate
				// without checking.
				return new FtsCommittedPoint[0];
			}
		}
	}

	protected static class FtsShortLongNamesFacade extends BaseDbFacade implements IFtsShortLongNamesFacade {

		public FtsShortLongNamesFacade(final String dbName, final FtsRootDependencies deps) {
			super(dbName, deps);
		}

		@Override
		public void saveShortLongNames(final FtsShortLongNamesDict dictionary) {
			// The explicit Integer type argument fixes useChangeLog's result type; the returned 0
			// is ignored because saving has no result.
			getOrOpenDatabase()
				.<Integer>useChangeLog(log -> { log.getShortLongNamesDict().saveShortLongNames(dictionary); return 0; });
		}

		@Override
		public int addShortLongNames(final FtsShortLongNamesDict addition) {
			return getOrOpenDatabase()
				.<Integer>useChangeLog(log -> log.getShortLongNamesDict().addShortLongNames(addition));
		}

		@Override
		public FtsShortLongNamesDict readShortLongNames() {
			return getOrOpenDatabase()
				.<FtsShortLongNamesDict>useChangeLog(log -> log.getShortLongNamesDict().readShortLongNames());
		}

		@Override
		public FtsShortLongNamesHeader getShortLongNamesHeader() {
			return getOrOpenDatabase()
				.<FtsShortLongNamesHeader>useChangeLog(log -> log.getShortLongNamesDict().getShortLongNamesHeader());
		}
	}

	protected static class FtsDbInfoFacade extends BaseDbFacade implements IFtsDbInfoFacade {

		public FtsDbInfoFacade(final String dbName, final FtsRootDependencies deps) {
			super(dbName, deps);
		}

		@Override
		public FtsHighFreqTerms getHighFreqTerms(final int numTerms, final String field, 
		final FtsIndexFilter indices) throws FtsDbNotFoundException {
			final IFtsDatabase db = getOrOpenDatabase();
			final IReadList<IFtsIndex> selection = db.selectAvailableIndices(indices);
			// High-frequency terms come from the shared termStatistics service, which gets the
			// selected indices and the database name.
			return deps.termStatistics.get().getHighFreqTerms(numTerms, field, dbName, selection);
		}

		@Override
		public FtsDbParams getDbParams() throws FtsDbNotFoundException {
			// Parameters are read from the server by name, without calling getOrOpenDatabase.
			return deps.server.get().getDbParams(dbName);
		}

		@Override
		public FtsDbState getDbState(final CalcStateFlags flags) throws FtsDbNotFoundException {
			final IFtsDatabase db = getOrOpenDatabase();
			// The state provider receives the database itself together with the caller's flags.
			return db.getUserServices().getDbStateProvider().getDbState(db, flags);
		}

		@Override
		public boolean isDbRegistered() {
			// Asks the server directly and never opens the database, so it cannot throw
			// FtsDbNotFoundException.
			return deps.server.get().isDbRegistered(dbName);
		}

		@Override
		public boolean isIndexExists(String indexName) {
			// An unregistered database gives false rather than an exception.
			try {
				IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
				return db.isIndexExists(indexName);
			} catch (FtsDbNotFoundException ex) {
				return false;
			}
		}
	}

	protected static class FtsDictionariesFacade extends BaseDbFacade implements IFtsDictionariesFacade {
		
		public FtsDictionariesFacade(final String dbName, final FtsRootDependencies deps) {
			super(dbName, deps);
		}
		
		@Override
		public void replaceSynonyms(final IFtsSynonymEnumeration synonyms) {
			final IFtsDatabase db = getOrOpenDatabase();
			final IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();
			// saveSynonyms reports which dictionary type it wrote. Only that type is then reloaded
			// and applied, so the new synonyms are active when the call returns.
			FtsSynonymDictionaryType type = dictManager.saveSynonyms(synonyms);
			dictManager.loadAndApplySynonyms(type);
		}

		@Override
		public void addSynonyms(final IFtsSynonymEnumeration synonyms) {
			final IFtsDatabase db = getOrOpenDatabase();
			final IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();
			// Same save-then-apply order as replaceSynonyms, but the synonyms are added to the
			// stored ones rather than replacing them.
			FtsSynonymDictionaryType type = dictManager.addSynonyms(synonyms);
			dictManager.loadAndApplySynonyms(type);
		}
		
		@Override
		public List<Synonym> findSynonyms(String synonym, FtsSynonymDictionaryType type) {
			final IFtsDatabase db = getOrOpenDatabase();
			final IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();
			IWordSynonymsReader dict = null;
			// Any type other than Dynamic, including null, selects the static dictionary.
			if (type == FtsSynonymDictionaryType.Dynamic) {
				dict = dictManager.getAppliedDynamicSynonyms();
			} else {
				dict = dictManager.getAppliedStaticSynonyms();
			}
			// With no applied dictionary of that type, the result is an empty, modifiable list.
			if (dict == null) {
				return new ArrayList<>();
			}
			// The lookup uses the normalized key from getNormalizedKey, not the raw word.
			String[] key = dict.getNormalizedKey(synonym);
			SynonymGroup group = dict.findSynonyms(key);
			if (group == null) {
				return new ArrayList<>();
			}
			// Arrays.asList wraps the array from group.copy() in a fixed-size list. add and remove
			// throw here, unlike on the ArrayList returned in the empty cases.
			return Arrays.asList(group.copy());
		}
		
		@Override
		public boolean readSynonyms(FtsSynonymDictionaryType type, Consumer<IFtsSynonymEnumeration> consumer) {
			final IFtsDatabase db = getOrOpenDatabase();
			final IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();
			// The manager decides the boolean result and feeds the enumeration to the consumer.
			return dictManager.readSynonyms(type, consumer);
		}
		
		@Override
		public boolean hasSynonyms(FtsSynonymDictionaryType type) {
			final IFtsDatabase db = getOrOpenDatabase();
			final IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();
			return dictManager.hasSynonyms(type);
		}
		
	}
	
	/**
	 * Keeps the server rather than deps, so it is unaffected by checkClosed and looks up the
	 * database and its cache again on every call.
	 */
	protected static class FtsDbRemoteCacheFacade implements IFtsDbRemoteCacheFacade {
		
		protected final String dbName;
		protected final IFtsServer server;
		
		public FtsDbRemoteCacheFacade(final String dbName, final IFtsServer server) {
			this.dbName = Objects.requireNonNull(dbName);
			this.server = Objects.requireNonNull(server);
		}

		@Override
		public String getDbName() {
			return dbName;
		}

		@Override
		public String getValue(final String key) {
			return getCache().getValue(key);
		}

		@Override
		public String setValue(final String key, final String value) {
			return getCache().setValue(key, value);
		}

		@Override
		public boolean compareAndExchangeValue(final String key, final String expectedValue, 
		final String newValue) {
			return getCache().compareAndExchangeValue(key, expectedValue, newValue);
		}

		@Override
		public Map<String, String> getValues(final String... keys) {
			return getCache().getValues(keys);
		}

		@Override
		public Map<String, String> getValues(Iterable<String> keys) {
			return getCache().getValues(keys);
		}

		@Override
		public Map<String, String> getAllValues() {
			return getCache().getAllValues();
		}

		@Override
		public Set<String> getAllKeys() {
			return getCache().getAllKeys();
		}

		@Override
		public void setValues(Iterable<Map.Entry<String, String>> values) {
			getCache().setValues(values);
		}
		@Override
		public boolean compareAndExchangeValues(List<Map.Entry<String, String>> expectedValues, 
		List<Map.Entry<String, String>> newValues) {
			return getCache().compareAndExchangeValues(expectedValues, newValues);
		}
		@Override
		public int removeValues(Iterable<String> keys) {
			return getCache().removeValues(keys);
		}

		/**
		 * The lookup by name repeats on every operation, so an unregistered database fails on each
		 * call rather than when the facade is created.
		 */
		protected IFtsRemoteCache getCache() {
			return server.getOrOpenDatabase(dbName).getUserServices().getCache();
		}
	}
}
