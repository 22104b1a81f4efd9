/*
 * Manages one full-text database on disk: its set of indices, its shared analyzers, query parser,
 * searcher and dictionaries, and the calls that create, remove, freeze, unfreeze and close
 * indices. The dbLock read-write lock guards the work. Most operations hold the read lock, while
 * clearDb and close take the write lock so they exclude every read-locked call. Three structures
 * are kept in step: the indices map of opened indices, nameMngr's list of known index names, and
 * the processing tracker, whose IndexRemoving and IndexClosing marks make other calls skip, wait
 * for or refuse an index. The constructor must build its parts in order, and it ends by
 * registering the database in a static map keyed by folder so that a second instance on the same
 * folder is rejected.
 */
package com.e1c.fts.core;

import com.e1c.base.BoxedInt;
import com.e1c.base.BoxedLong;
import com.e1c.base.BoxedValue;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.concurrent.ICancellationChecker;
import com.e1c.base.concurrent.IReadWriteTryLock;
import com.e1c.base.concurrent.ITaskExecutor;
import com.e1c.base.exception.ObjectNotFoundException;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.funcs.Act1;
import com.e1c.base.funcs.Consumer;
import com.e1c.base.funcs.Function;
import com.e1c.base.io.IDataPackageSender;
import com.e1c.base.locale.LangCode;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.Duration;
import com.e1c.core.Close;
import com.e1c.core.collection.En;
import com.e1c.core.collection.Flow;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadList;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.concurrent.CallableTask;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.concurrent.ThreadTools;
import com.e1c.core.concurrent.UninterruptedBlock;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.exception.LoggedException;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Msg;
import com.e1c.core.text.Str;
import com.e1c.core.time.DateFormat_Iso8601;
import com.e1c.core.time.TimeoutState;
import com.e1c.fts.api.cache.IFtsRemoteCache;
import com.e1c.fts.api.changes.IFtsDbChangeLog;
import com.e1c.fts.api.changes.IFtsDbChangeLogEx;
import com.e1c.fts.api.core.ClearDbFlags;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.core.IFtsDataPackageSender;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.core.IFtsDatabaseSchemas;
import com.e1c.fts.api.core.IFtsDbReindexInfo;
import com.e1c.fts.api.core.IFtsDbSelectedSettings;
import com.e1c.fts.api.core.IFtsDbStateProvider;
import com.e1c.fts.api.core.IFtsDbSystemServices;
import com.e1c.fts.api.core.IFtsDbTimePoints;
import com.e1c.fts.api.core.IFtsDbUserServices;
import com.e1c.fts.api.core.IFtsIncomingDataContainer;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexFactory;
import com.e1c.fts.api.core.IFtsIndexNameManager;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.core.internal.IFtsDbMergeManager;
import com.e1c.fts.api.core.internal.IFtsDbReindexManager;
import com.e1c.fts.api.core.internal.IFtsDbWarmUp;
import com.e1c.fts.api.core.internal.IFtsIndexEvents;
import com.e1c.fts.api.core.internal.IFtsIndexMerger;
import com.e1c.fts.api.core.internal.IFtsIndexProcessing;
import com.e1c.fts.api.core.internal.IFtsIndexProcessingInfo;
import com.e1c.fts.api.core.internal.IFtsIndexSegmentsInfo;
import com.e1c.fts.api.core.internal.IFtsReadModeToggle;
import com.e1c.fts.api.core.internal.IFtsTermsWithConstScoreUpdater;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.IFtsDbDictionariesManager;
import com.e1c.fts.api.dictionaries.IFtsDbSynonymsLoaderEx;
import com.e1c.fts.api.dictionaries.IFtsDbSynonymsManager;
import com.e1c.fts.api.dictionaries.IOnAcceptDynamicSynonyms;
import com.e1c.fts.api.exception.FtsDatabaseClosedException;
import com.e1c.fts.api.exception.FtsDbAlreadyOpenedException;
import com.e1c.fts.api.exception.FtsException;
import com.e1c.fts.api.exception.FtsFailedToCloseException;
import com.e1c.fts.api.exception.FtsIndexLockedException;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.fts.api.exception.FtsNotFoundException;
import com.e1c.fts.api.exception.FtsSavedStackTraceException;
import com.e1c.fts.api.log.IFtsDbLogger;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.model.FtsDocsRemove;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsSchemaId;
import com.e1c.fts.api.search.IFtsSearchTimings;
import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.fts.api.search.IFtsTermStatistics;
import com.e1c.fts.api.search.IFtsTextHighlighter;
import com.e1c.fts.api.serialization.IFtsDictionariesReader;
import com.e1c.fts.api.serialization.IFtsReaders;
import com.e1c.fts.api.serialization.IFtsSynonymsReader;
import com.e1c.fts.api.serialization.IFtsSynonymsWriter;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.fts.api.storage.IFtsFreeSpaceChecker;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.fts.cache.FtsRemoteCache;
import com.e1c.fts.core.internal.FtsDbDictionariesManager;
import com.e1c.fts.core.internal.FtsDbReindexManager;
import com.e1c.fts.core.internal.FtsDbWarmUp;
import com.e1c.fts.core.internal.FtsIncomingDataContainer;
import com.e1c.fts.core.internal.FtsReadModeToggle;
import com.e1c.fts.core.internal.ParallelListProcessing;
import com.e1c.fts.core.internal.TermsWithConstScore;
import com.e1c.fts.dictionaries.FtsDbSynonymsLoader;
import com.e1c.fts.storage.FtsFreeSpaceChecker;
import com.e1c.lucene.analysis.api.IAnalyzerMap;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.query.api.IQueryParserProvider;
import com.e1c.lucene.query.api.ITermsWithConstScore;
import com.e1c.meta.CalledByCtor;
import com.e1c.meta.Fast;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.function.Supplier;

@Threadsafe
public class FtsDatabase implements IFtsDatabase, IFtsDatabaseAdmin, IFtsDbTimePoints, IFtsDbReindexInfo,
		IFtsIndexEvents, IFtsDbSelectedSettings, IFtsDbUserServices, IFtsDbSystemServices, Closeable {
	
	protected final IFtsDbLogger log;
	protected final String dbName;
	
	protected final FtsDatabaseDependencies deps;
	protected final FtsDatabaseConfig cfg;
	protected final IFtsDbFilesInfo dbFilesInfo;
	protected final IFtsIndexFactory indexFactory;
	protected final IFtsDatabaseSchemas schemas;
	protected IFtsFreeSpaceChecker freeSpaceChecker;
	protected final IFtsIndexNameManager nameMngr;
	/**
	 * Holds only indices opened in this session; a name can be known to nameMngr without being
	 * here until getOrCreateIndex opens it lazily.
	 */
	protected final ConcurrentMap<String, IFtsIndex> indices = new ConcurrentHashMap<>();
	/**
	 * Tracks indices that are being removed or closed; a name marked here is skipped by
	 * enumeration and refused by getOrCreateIndex.
	 */
	protected final FtsIndexProcessing processing;
	protected final IFtsSearcher searcher;
	protected final IQueryParserProvider queryParserProvider;
	/**
	 * Volatile so that ensureOpen and findService see a close made on another thread without
	 * taking the lock.
	 */
	protected volatile boolean closed = false;
	/**
	 * Read by the language, tokenizer and stemming helpers during construction, so it must be set
	 * before createAnalyzerMap runs.
	 */
	protected FtsDbParams dbParams;
	protected final IAnalyzerMap analyzerMap;
	/**
	 * Stays null when the config has no mergeConfig, so findService can return null for
	 * IFtsDbMergeManager.
	 */
	@Nullable
	protected IFtsDbMergeManager mergeManager;
	@Nullable
	protected IFtsDbReindexManager reindexManager;
	protected final FtsReadModeToggle readModeToggle;
	protected final IFtsDbWarmUp warmUp;
	protected final ITermsWithConstScore termsWithConstScore;
	protected final IFtsDbDictionariesManager dictManager;
	/**
	 * Taken near the end of construction, after the analyzers, searcher and dictionaries are
	 * built.
	 */
	protected final long databaseInitTimePoint;
	protected final IReadWriteTryLock dbLock;
	protected final IFtsDbChangeLogEx changeLog;
	protected final IFtsIncomingDataContainer incomingData;
	protected final IFtsRemoteCache cache;
	
	public FtsDatabase(FtsDbParams dbParams, IFtsDbFilesInfo dbFilesInfo, FtsDatabaseConfig cfg, FtsDatabaseDependencies deps) {
		// Works on a clone so that the queryParserConfig reassignment done by
		// toggleStemmingAsWildcard lands on this instance's own config object.
		cfg = cfg.clone();
		this.cfg = cfg;
		this.deps = Objects.requireNonNull(deps);
		this.dbParams = Objects.requireNonNull(dbParams);
		dbName = dbFilesInfo.getDbName();
		this.dbFilesInfo = dbFilesInfo;
		nameMngr = new FtsIndexNameManager(this.dbFilesInfo.getIndexNames().getEnumeration());
		log = IFtsLogManager.Instance.get().getDbLogger(this.dbName);
		
		schemas = new DatabaseSchemas();
		dbLock = new ReadWriteLocker();
		processing = new FtsIndexProcessing(dbName);
		IFtsDbFoldersInfo dbFolders = this.dbFilesInfo.getDbFolders();
		freeSpaceChecker = new FtsFreeSpaceChecker(
				dbFolders.getIndicesFolder(),
				this.cfg.minFreeSpacePercent,
				this.cfg.minFreeSpaceInGigaBytes
		);
		// The analyzer map must exist before toggleStemmingAsWildcard, the query parser and the
		// index factory, which all read it.
		analyzerMap = createAnalyzerMap();
		// Runs before the query parser provider is created, because that provider is built from
		// cfg.queryParserConfig, which this call may replace.
		toggleStemmingAsWildcard(this.cfg);

		var df = deps.rootDeps.depsFactory;
		
		//1. SearcherLayer dependencies
		var fieldAliases = deps.searcherDeps.fieldAliases.get();
		// Passes this database in while construction is still under way; the object only stores
		// the reference here.
		termsWithConstScore = new TermsWithConstScore(this);
		queryParserProvider = df.createQueryParserProvider(
				this.cfg.queryParserConfig,
				analyzerMap,
				fieldAliases
		);
		queryParserProvider.setExtension(termsWithConstScore);
		// Needs queryParserProvider already set, because the dictionary manager is wired to its
		// setExtension to apply dynamic synonyms.
		dictManager = createDictionariesManager();
		loadDictionaries();
		ILuceneIndexFactory luceneFactory = df.createLuceneIndexFactory(
				analyzerMap,
				deps.parallelSearch.get(),
				log::getDbLogger
		);
		// initFtsIndexParams reads analyzerMap, queryParserProvider and freeSpaceChecker, so all
		// three must already be assigned.
		indexFactory = deps.indexFactory.get().createIndexFactory(
				initFtsIndexParams(luceneFactory)
		);
		searcher = deps.searcherFactory.get().createFtsSearcher(
				luceneFactory,
				queryParserProvider,
				this.cfg.searcherConfig,
				this.cfg.searchEngineCfg
		);
		
		// Merging is optional; with no mergeConfig there is no merge manager at all.
		if (this.cfg.mergeConfig != null) {
			mergeManager = df.createDbMergeManager(
					this::getDbForOneMergeOperation,
					this.cfg.mergeConfig,
					deps.rootDeps
			);
		} else {
			mergeManager = null;
		}
		readModeToggle = new FtsReadModeToggle(this, this.cfg.warmUpConfig.idleTime);
		warmUp = new FtsDbWarmUp(this, this.cfg.warmUpConfig);
		reindexManager = new FtsDbReindexManager(this);
		changeLog = deps.changeLogFactory.get().createChangeLog(dbFolders);

		databaseInitTimePoint = System.currentTimeMillis();
		String incomingDataFolder = dbFilesInfo.getDbFolders().getServiceFolder(IFtsIncomingDataContainer.class);
		incomingData = new FtsIncomingDataContainer(incomingDataFolder);
		cache = new FtsRemoteCache();
		
		logMainConfigParams();
		try {
			// Registering the folder is the last step, so a duplicate open fails only after the
			// parts above have been built.
			addOpenedDb(this);
		} catch(Throwable ex) {
			// On a rejected registration, closes the change log and searcher created above so they
			// are not left open, then rethrows the original error.
			Close.closeOthers(ex, changeLog, searcher);
			throw ex;
		}
	}
	
	@IsFactory
	@CalledByCtor
	protected IAnalyzerMap createAnalyzerMap() {
		// Retries with fewer languages: each ObjectNotFoundException clears the query language
		// first, then the indexing language, and only a failure with both empty is rethrown. For
		// example, locale "de" with no German analyzer fails once, retries with an empty query
		// language, fails again, and then retries with both empty, for at most three attempts.
		LangCode langIndexing = getLanguageForIndexing();
		LangCode langQuery = getLanguageForQuery();
		while(true) {
			try {
				return deps.analyzerMapFactory.get().createAnalyzerMap(
						getTokenizer(),
						langIndexing,
						langQuery
				);
			} catch(ObjectNotFoundException ex) {
				if (langQuery.isEmpty() == false) {
					langQuery = LangCode.Empty;
					getLogger().error("Not found analyzer.", ex);
					continue;
				}
				if (langIndexing.isEmpty() == false) {
					langIndexing = LangCode.Empty;
					getLogger().error("Not found analyzer.", ex);
					continue;
				}
				throw ex;
			}
		}
	}

	@Override
	public boolean isNotLoaded() {
		// Reports true while no index has been opened yet, even if index names exist on disk.
		return indices.isEmpty();
	}
	
	@Override
	public void preloadIndices() {
		// Opens every known index under the read lock; the first exception from lookup or open
		// propagates and stops the preload.
		dbLock.readLock().lock();
		try {
			En.forEach(getIndexNames(), indexName -> {
				IFtsIndex index = getExistingIndex(indexName);
				index.open();
			});
		} finally {
			dbLock.readLock().unlock();
		}
	}

	@Override
	public <TResult> TResult useChangeLog(Function<IFtsDbChangeLogEx, TResult> action) {
		// Boxed because the lambda cannot assign a local; readLock makes a closed database throw
		// instead of returning null.
		BoxedValue<TResult> result = BoxedValue.of(null);
		readLock(db -> result.value = action.apply(changeLog));
		return result.value;
	}
	
	@Override
	public IFtsDbFoldersInfo getDbFoldersInfo() {
		return dbFilesInfo.getDbFolders();
	}
	
	public IFtsDbFilesInfo getDbFilesInfo() {
		return dbFilesInfo;
	}

	@Override
	public void readLock(Act1<IFtsDatabase> sync) throws FtsDatabaseClosedException {
		// ensureOpen is checked after the lock is taken, so a close holding the write lock cannot
		// finish in between; checked exceptions from the action come back unchecked.
		dbLock.readLock().lock();
		try {
			ensureOpen();
			sync.accept(this);
		} catch(Exception e) {
			throw UncheckedError.wrapError(e);
		} finally {
			dbLock.readLock().unlock();
		}
	}

	@Override
	public void writeLock(Act1<IFtsDatabase> sync) throws FtsDatabaseClosedException {
		// Same as readLock but exclusive, so the action runs with no other read-locked database
		// operation in progress.
		dbLock.writeLock().lock();
		try {
			ensureOpen();
			sync.accept(this);
		} catch(Exception e) {
			throw UncheckedError.wrapError(e);
		} finally {
			dbLock.writeLock().unlock();
		}
	}

	@Override
	public MaybeNew<IFtsIndex> getOrCreateIndex(String indexName) {
		dbLock.readLock().lock();
		try {
			ensureOpen();
			// Waits up to 20000 for any removal or close of this name to finish; the same figure
			// is reported in the exception.
			if (processing.waitForCompletionProcessing(20000, indexName) == false) {
				throw new FtsIndexLockedException(dbName, indexName, 20000, "getOrCreateIndex");
			}

			// Starts as "old" with no object; isNew is set only if the lambda below runs, so an
			// index that is already loaded returns isNew false.
			MaybeNew<IFtsIndex> index = MaybeNew.asOld(null);
			index.obj = indices.computeIfAbsent(
								indexName,
								k -> {
									// Checked again inside computeIfAbsent because a removal can
									// start between the wait above and this atomic insert;
									// throwing here leaves no mapping behind.
									if (processing.hasProcessing(indexName)) {
										throw new FtsIndexLockedException(dbName, indexName, -1, "getOrCreateIndex");
									}

									MaybeNew<IFtsIndex> newIndex = createFtsIndexInternal(indexName);
									nameMngr.addName(indexName);
									index.isNew = newIndex.isNew;
									return newIndex.obj;
								});
			return index;
		} finally {
			dbLock.readLock().unlock();
		}
	}
	
	@Override
	public void removeIndex(String indexName) throws FtsIndexLockedException {
		// Only the read lock is taken; removals of the same name are serialized by the compute on
		// the indices map inside removeIndexInternal.
		readLock(db -> removeIndexInternal(indexName));
	}
	
	protected MaybeNew<IFtsIndex> createFtsIndexInternal(String indexName) {
		MaybeNew<IFtsIndex> index = MaybeNew.asOld(null);
		MaybeNew<IFtsIndexFoldersInfo> indexFolders = dbFilesInfo.getIndexFolders(indexName);
		index.obj = indexFactory.createFtsIndex(indexFolders.obj);
		// isNew mirrors whether getIndexFolders reported the folders as new, so a fresh index on
		// an empty folder is flagged as new.
		index.isNew = indexFolders.isNew;
		return index;
	}

	protected void removeIndexInternal(String indexName) throws FtsIndexLockedException {
		// The whole removal runs inside compute, so the map entry for this name is held for the
		// duration and the returned value decides whether the entry remains.
		indices.compute(indexName, (idxName, idx) -> {

			ensureOpen();

			// For an index that is not loaded, a leftover IndexRemoving mark means an earlier
			// removal failed, and its index is reused to finish it; any other mark means the index
			// is busy.
			if (idx == null) {
				IFtsIndexProcessingInfo info = processing.getProcessingInfo(idxName);
				if (info instanceof IndexRemoving) {
					idx = info.getIndex();
				} else if (info != null) {
					throw new FtsIndexLockedException(dbName, idxName, -1, "RemoveIndex");
				}
			}
			boolean opened = false;
			// An index that is known but not loaded and not marked is opened only for removal;
			// opened records that this call owns it and must close it on failure.
			if (idx == null && nameMngr.contains(idxName) && processing.noProcessing(idxName)) {
				idx = createFtsIndexInternal(idxName).obj;
				opened = true;
			}
			if (idx != null) {
				try {
					// Marks the index before deleting so concurrent enumeration and
					// getOrCreateIndex treat it as busy; if marking fails, an index opened here is
					// closed before rethrowing.
					processing.beginProcessing(new IndexRemoving(idx, idxName), nameMngr::removeName);
				} catch(Throwable t) {
					if (opened) {
						Close.closeOne(t, idx);
					}
					throw t;
				}
				try {
					// On success the mark is cleared and null is returned, which drops the name
					// from the indices map.
					idx.removeIndex();
					processing.endProcessing(indexName, IndexRemoving.class, nameMngr::removeName);
					idx = null;
				} catch(Throwable ex) {
					// When this call opened the index, a failed delete still closes it and clears
					// the mark, so the name leaves the map and the error is not rethrown.
					if (opened) {
						Close.closeOne(ex, idx);
						//Remove whole index failed.
						//but the index is closed now
						//so the processing label must be removed.
						processing.endProcessing(indexName, IndexRemoving.class, nameMngr::removeName);
						idx = null;
					} else {
						// For an index that was already loaded, the failure is logged and
						// rethrown; an exception from compute leaves the map entry unchanged.
						onIndexRemoveFailed(indexName, ex);
						throw ex;
					}
				}
			}
			return idx;
		});
	}
	
	@Override
	public void clearDb(ClearDbFlags flags) {
		// The write lock keeps every read-locked operation out while indices are deleted one by
		// one.
		dbLock.writeLock().lock();
		try {
			ensureOpen();
			ILightLog log = IFtsLogManager.Instance.get().getCommonLog();
			log.info("Clear database started. dbName: " + getDbName());

			// Gives up after 1800000 ms of accumulated failures: until then a failing index is
			// only logged and retried on the next pass.
			long maxTimeToClearDb = 1800000L;
			ILineList<String> idxNames = getIndexNames();
			// With no known names, the indices still marked IndexRemoving are the leftovers of
			// earlier failed removals and are retried.
			if (idxNames.size() == 0) {
				idxNames = processing.getIndicesInProcessing(IndexRemoving.class);
			}
			long startTime = System.currentTimeMillis();
			long elapsedTime = 0;
			ICancellationChecker cancel = ThreadTools.getCancellationChecker();
			// Repeats passes until no names remain. For example, with names [a, b] where a fails
			// and b succeeds, the next pass retries [a]; once the list is empty it waits up to
			// 30000 for processing and reads the names again.
			while(idxNames.size() > 0) {
				for(String idxName: idxNames) {
					try {
						//we need to use usual call: remove own index from indices map before real removing.
						log.info(() -> "Remove index started. dbName: " + getDbName() + ", indexName: " + idxName);
						this.removeIndexInternal(idxName);
						log.info(() -> "Remove index finished. dbName: " + getDbName() + ", indexName: " + idxName);
					} catch(FtsIndexNotFoundException e) {
					} catch(Exception ex) {
						log.error(() -> "Failed to remove index. dbName: " + getDbName() + ", indexName: " + idxName + ", details: " + getShortDetails(ex));
						elapsedTime = System.currentTimeMillis() - startTime;
						if (elapsedTime > maxTimeToClearDb) {
							throw ex;
						}
					}
					// Checked after each index so a cancelled thread stops between removals, not
					// in the middle of one.
					cancel.check();
				}
				idxNames = getIndexNames();
				if (idxNames.size() > 0) {
					continue;
				} else {
					waitForCompletionProcessing(() -> log, idx -> true, 30000);
					idxNames = getIndexNames();
				}
			}
			waitForCompletionProcessing(() -> log, idx -> true, 30000);

			if (changeLog.removeAllFiles()) {
				log.info(() -> "All change-log files removed. dbName: " + dbName);
			}
			
			log.info(() -> "Clear database finished. dbName: " + getDbName());
			if (flags.hasExact(ClearDbFlags.RemoveTechLogs)) {
				if (this.log.removeAllLogFiles()) {
					log.info(() -> "All log files removed. dbName: " + dbName);
				}
			}
			// Closes the database's own logger (this.log), not the common log held in the local
			// variable.
			this.log.close();
		} finally {
			dbLock.writeLock().unlock();
		}
	}
	
	@Override
	public void freeze() {
		dbLock.readLock().lock();
		try {
			ensureOpen();
			
			// Returns without logging when there is nothing to freeze.
			if (isEmpty()) {
				return;
			}
			
			long startTime = System.currentTimeMillis();
			getLogger().info("Freeze database started. dbName: " + getDbName());
			
			// Removals are not waited for; the wait covers only other processing, for up to
			// 600000.
			Predicate<IFtsIndexProcessingInfo> filter = idx -> (idx instanceof IndexRemoving == false);
			waitForCompletionProcessingOrFail(this::getLogger, filter, 600000, "Freeze database");
			ILineList<IFtsIndex> indices = selectAvailableIndices(null);
			// Freezes in parallel batches, then gathers every available index that still reports
			// unfrozen and repeats; the loop ends only when a full pass finds all of them frozen
			// or an exception propagates.
			while(indices.isEmpty() == false) {
				ParallelListProcessing<IFtsIndex> action = new ParallelListProcessing<>("FreezeIndices-", 32);
				action.doActionWithItems(
						indices,
						this::freezeIndices
				);
				indices.clear();
				forEachAvailableIndexInternal(
						null,
						idx -> {
							if (!idx.getIndexer().isIndexFrozen()) {
								indices.add(idx);
								getLogger().warn("Index is still not frozen: " + idx.getIndexName());
							}
						}
				);
			}
			Duration duration = Duration.ofMillis(System.currentTimeMillis() - startTime);
			getLogger().info("Freeze database finished. DbName: " + getDbName() + ", Duration: " + duration);
			
		} finally {
			dbLock.readLock().unlock();
		}
	}

	/**
	 * One failing index does not stop the rest of its batch; each error is logged and added to
	 * errors for the caller.
	 */
	protected void freezeIndices(List<IFtsIndex> indices, List<Exception> errors) {
		for(IFtsIndex index: indices) {
			try {
				index.getIndexer().freeze();
			} catch(Exception t) {
				getLogger().error("Failed to freeze index. Index: " + index.getIndexName() + ", Cause: " + getShortDetails(t));
				errors.add(t);
			}
		}
	}
	
	protected void unfreezeIndices(IFtsDataPackageSender sender, List<IFtsIndex> indices, List<Exception> errors) {
		for(IFtsIndex index: indices) {
			try {
				// A sender is looked up per index name; when none is returned, the index is
				// unfrozen without one.
				IDataPackageSender indexSender = sender.getSender(index.getIndexName());
				if (indexSender != null) {
					index.getIndexer().unfreeze(indexSender);
				} else {
					index.getIndexer().unfreeze();
				}
			} catch(Exception t) {
				getLogger().error("Failed to unfreeze index. Index: " + index.getIndexName() + ", Cause: " + getShortDetails(t));
				errors.add(t);
			}
		}
	}
	
	@Override
	public void unfreeze() {
		// The sender returns null for every name, so each index uses the plain unfreeze.
		unfreeze(indexName -> null);
	}
	
	@Override
	public void unfreeze(IFtsDataPackageSender sender) {
		dbLock.readLock().lock();
		try {
			ensureOpen();
			
			if (isEmpty()) {
				return;
			}
			long startTime = System.currentTimeMillis();
			getLogger().info("Unfreeze database started. dbName: " + getDbName());
			
			// Waits only for processing entries whose index is still frozen.
			Predicate<IFtsIndexProcessingInfo> filter = idx -> idx.getIndex().getIndexer().isIndexFrozen();
			waitForCompletionProcessingOrFail(this::getLogger, filter, 600000, "Unfreeze database");
			ILineList<IFtsIndex> indices = selectAvailableIndices(null);
			// Same repeat-until-done pattern as freeze, ending when no available index reports
			// frozen.
			while(indices.isEmpty() == false) {
				ParallelListProcessing<IFtsIndex> action = new ParallelListProcessing<>("UnfreezeIndices-", 32);
				action.doActionWithItems(
						indices,
						(items, errors) -> unfreezeIndices(sender, items, errors)
				);
				indices.clear();
				forEachAvailableIndexInternal(
						null,
						idx -> {
							if (idx.getIndexer().isIndexFrozen()) {
								indices.add(idx);
								getLogger().warn("Index is still frozen: " + idx.getIndexName());
							}
						}
				);
			}
			Duration duration = Duration.ofMillis(System.currentTimeMillis() - startTime);
			getLogger().info("Unfreeze database finished. DbName: " + getDbName() + ", Duration: " + duration);
		} finally {
			dbLock.readLock().unlock();
		}
	}
	
	protected String getShortDetails(Throwable ex) {
		// Gives full short text only when the exception has not been logged yet, to avoid
		// duplicating details.
		if (!LoggedException.has(ex)) {
			return ErrorTools.makeShortText(ex);
		} else {
			return "See log above";
		}
	}
	
	protected void onIndexRemoveFailed(String indexName, Throwable ex) {
		ILightLog log = getLogger();
		// An exception already logged gets a one-line message; otherwise it is logged with its
		// stack trace.
		if (LoggedException.has(ex)) {
			log.error(() -> "Remove whole index failed. " + ErrorTools.makeShortText(ex));
		} else {
			log.error("Remove whole index failed. ", ex);
		}

		MaybeNew<IFtsIndexFoldersInfo> indexFolders = dbFilesInfo.getIndexFolders(indexName);
		String indexFolder = indexFolders.obj.getIndexFolder();
		
		// Once the index folder is gone, the removal counts as complete and its mark is cleared;
		// otherwise the IndexRemoving mark stays so clearDb and later removals can find and retry
		// it.
		if (Fs.folderExists(indexFolder) == false) {
			//we suppose that index not exists
			processing.endProcessing(indexName, IndexRemoving.class, nameMngr::removeName);
		}
	}
	
	@Override
	public void removeRequest(FtsDocsRemove removeRequest) {
		dbLock.readLock().lock();
		try {
			ensureOpen();
			
			List<String> removed = new LineList<>();
			List<String> notFound = new LineList<>();
			
			// Whole-index removals come first; a locked index is only warned about, and the loop
			// goes on.
			for(String name: removeRequest.indexNames) {
				try {
					removeIndex(name);
					removed.add(name);
				} catch (FtsIndexLockedException e) {
					getLogger().warn(() -> "Can not remove index due it's locked: " + name);
				} catch (FtsIndexNotFoundException e) {
					notFound.add(name);
					getLogger().warn(() -> "Can not remove index due it's not found: " + name);
				}
			}
			
			// Then document removals by query run on each named index; an index that does not
			// exist is warned about and skipped, while other exceptions propagate.
			for(FtsDocsRemove.Query query: removeRequest.queries) {
				try {
					IFtsIndex idx = getExistingIndex(query.index);
					idx.getIndexer().remove(query.query);
				} catch (FtsIndexNotFoundException e) {
					getLogger().warn(() -> "Can not execute query due the index is not found. Query: " + query.query + ", Index: " + query.index);
					notFound.add(query.index);
				}
			}
		} finally {
			dbLock.readLock().unlock();
		}
	}

	@Override
	public String getDbName() {
		return dbName;
	}

	@Override
	public IFtsSearcher getSearcher() {
		dbLock.readLock().lock();
		try {
			ensureOpen();
			// Runs the fast free-space check each time the searcher is handed out.
			freeSpaceChecker.checkFreeSpaceFast();
			return searcher;
		} finally {
			dbLock.readLock().unlock();
		}
	}
	
	@Override
	public final ILightLog getLogger() {
		return log.getDbLogger();
	}
	
	public final IFtsDbLogger getDbLoggers() {
		return log;
	}

	@Override
	public IFtsIndex getExistingIndex(String indexName) throws FtsIndexNotFoundException {
		dbLock.readLock().lock();
		try {
			ensureOpen();
			// Fast path for a loaded index; an unknown name fails, while a known but unloaded one
			// is opened through getOrCreateIndex, which can throw FtsIndexLockedException after
			// its wait.
			IFtsIndex index = indices.get(indexName);
			if (index != null) {
				return index;
			}
			if (nameMngr.contains(indexName) == false) {
				throw new FtsIndexNotFoundException(dbName, indexName);
			}
		
			return getOrCreateIndex(indexName).obj;
		} finally {
			dbLock.readLock().unlock();
		}
	}

	@Override
	public boolean isIndexExists(String indexName) {
		dbLock.readLock().lock();
		try {
			ensureOpen();
			// Checks from cheapest to costliest: loaded map, known names, processing marks, then
			// the index folders on disk.
			if (indices.get(indexName) != null) {
				return true;
			}
			if (nameMngr.contains(indexName)) {
				return true;
			}
			if (processing.hasProcessing(indexName)) {
				return true;
			}
			// The trim applies only to the disk check, and a blank name is never reported as
			// existing.
			indexName = indexName.trim();
			if (indexName.isEmpty()) {
				return false;
			}
			MaybeNew<IFtsIndexFoldersInfo> folders = dbFilesInfo.getIndexFolders(indexName);
			// Folders that were not new already existed on disk, so an index counts as existing
			// even if no name is registered for it.
			if (!folders.isNew) {
				return true;
			}
			return false;
		} finally {
			dbLock.readLock().unlock();
		}
	}

	@Override
	public ILineList<String> getIndexNames() {
		return getIndexNames(null);
	}

	@Override
	public ILineList<String> getIndexNames(FtsIndexFilter filter) {
		// Takes no lock; it only refuses a closed database.
		ensureOpen();
		return nameMngr.findNames(filter);
	}
	
	@Override
	public boolean isEmpty() {
		dbLock.readLock().lock();
		try {
			ensureOpen();
			// Empty only when nothing is loaded, nothing is in processing and no name is known;
			// the disk check runs only when those cheaper checks all pass.
			boolean isEmpty = (indices.size() == 0) && processing.noProcessing() && nameMngr.isEmpty();
			if (isEmpty) {
				isEmpty = !dbFilesInfo.hasIndices();
			}
			return isEmpty;
		} finally {
			dbLock.readLock().unlock();
		}
	}
	
	@Override
	public ILineList<IFtsIndex> selectAvailableIndices(@Nullable FtsIndexFilter filter) {
		// nameMngr.size() is only a capacity hint; names that are skipped leave the list shorter.
		LineList<IFtsIndex> result = new LineList<>(nameMngr.size());
		forEachAvailableIndexInternal(filter, result::add);
		return result;
	}
	
	@Override
	public void forEachAvailableIndex(Consumer<IFtsIndex> nextIndex) {
		forEachAvailableIndexInternal(null, nextIndex);
	}
	
	protected void forEachAvailableIndexInternal(@Nullable FtsIndexFilter filter, Consumer<IFtsIndex> nextIndex) {
		dbLock.readLock().lock();
		try {
			ensureOpen();
			ILineList<String> names = nameMngr.findNames(filter);
			for(String name: names) {
				// Skips indices in processing, and names that vanish or become locked between
				// listing and opening; each index passed on is opened lazily by getExistingIndex.
				if (processing.hasProcessing(name)) {
					continue;
				}
				IFtsIndex index;
				try {
					index = getExistingIndex(name);
				} catch (FtsIndexNotFoundException e) {
					continue;
				} catch(FtsIndexLockedException e) {
					continue;
				}
				try {
					nextIndex.accept(index);
				} catch(Exception e) {
					// Checked exceptions from the consumer are rethrown unchecked and stop the
					// iteration.
					throw UncheckedError.wrapError(e);
				}
			}
		} finally {
			dbLock.readLock().unlock();
		}
	}

	@Override
	public FtsDbParams getDbParams() {
		// Returns a clone so callers cannot change this database's parameters.
		return dbParams.clone();
	}
	
	public IFtsDbSelectedSettings getSelectedSettings() {
		return this;
	}
	
	@Override
	public LangCode getLanguageForQuery() {
		FtsSearcherConfig cfg = this.cfg.searcherConfig;
		// A null locale falls back to the configured default, Locale.ROOT means no language, and
		// any other locale uses its language code; for example Russian in Russia gives "ru".
		if (dbParams.locale == null) {
			return cfg.defaultLanguage;
		} else if (dbParams.locale == Locale.ROOT) {
			return LangCode.Empty;
		} else {
			return LangCode.of(dbParams.locale.getLanguage());
		}
	}

	public LangCode getLanguageForIndexing() {
		FtsIndexConfig cfg = this.cfg.indexConfig;
		if (dbParams.locale == null) {
			return cfg.defaultLanguage;
		} else if (dbParams.locale == Locale.ROOT) {
			return LangCode.Empty;
		} else {
			return LangCode.of(dbParams.locale.getLanguage());
		}
	}

	@Override
	public FtsTokenizer getTokenizer() {
		if (dbParams.tokenizer == null) {
			return cfg.defaultTokenizer;
		}
		return dbParams.tokenizer;
	}

	public AnalyzerFlags getIndexingFlags() {
		if (needStemming()) {
			// With stemming, strictSearch selects StrictAndStemIndexing, otherwise StemIndexing;
			// without stemming the result is always StrictIndexing.
			return dbParams.strictSearch ? AnalyzerFlags.StrictAndStemIndexing : AnalyzerFlags.StemIndexing;
		} else {
			return AnalyzerFlags.StrictIndexing;
		}
	}
	
	protected boolean needStemming() {
		// A null locale stems only when the configured default language is non-empty; an explicit
		// locale stems unless it is Locale.ROOT.
		if (dbParams.locale == null) {
			return !cfg.indexConfig.defaultLanguage.isEmpty();
		} else {
			return dbParams.locale != Locale.ROOT;
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}
	
	protected final void ensureOpen() {
		if (closed) {
			throw new FtsDatabaseClosedException(dbName);
		}
	}
	
	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Waits up to 60_000 for exclusive access; if that fails, the error is logged and closing
		// goes ahead without the lock.
		boolean locked = dbLock.writeLock().tryLock(60_000);
		if (!locked) {
			getLogger().error("Can not get exclusive lock to close db correctly. Db: '" + dbName + "', Lock: " + dbLock);
		}
		try {
			UninterruptedBlock.Instance.execute(this::closeInternal);
		} finally {
			// Unlocks only a lock that was actually taken.
			if (locked) {
				dbLock.writeLock().unlock();
			}
			// The folder is released only if closeInternal really finished; a failed close leaves
			// it registered so close can be called again.
			if (closed) {
				removeOpenedDb(this);
			}
		}
	}

	protected void closeInternal() {
		// A database already closed, for instance by another thread between the check in close and
		// the lock, still has its change log and logger closed.
		if (closed) {
			Close.closeAll(Arrays.asList(new Object[]{changeLog, log}));
			return;
		}
		TimeoutState timeout = new TimeoutState(cfg.closeTimeout.toMillis());
		getLogger().info(() -> "Database start closing. Db: " + getDbName() + ", indices: " + indices.size());
		// Gives up before touching any index if processing does not finish within the close
		// timeout, leaving closed false.
		if (!waitForCompletionProcessing(this::getLogger, idx -> true, timeout.remain())) {
			throw new FtsException("Can not close db. Some indices still in processing.", new TimeoutException());
		}

		// Set before the indices are closed so that new callers fail in ensureOpen while closing
		// is in progress.
		closed = true;
		BoxedInt closedIndices = BoxedInt.of(0);
		List<String> names = new ArrayList<>(indices.keySet());
		int attempt = 0;

		while(!names.isEmpty()) {
			for (String indexName : names) {
				// A closed index is dropped from the map; one that throws stays in the map for the
				// next attempt.
				indices.compute(indexName, (key, idx) -> {
					if (idx == null) {
						return null;
					}
					try {
						Close.closeOne(idx);
						closedIndices.value++;
						return null;
					} catch(Exception ex) {
						logFailedToCloseIndex(key, ex);
						return idx;
					}
				});
			}
			// Uses half the remaining time to let processing, such as background close tasks,
			// finish. For example, with a 10000 close timeout and about 9900 left, this waits up
			// to about 4950.
			waitForCompletionProcessing(this::getLogger, idx -> true, timeout.remain() / 2);
			names = new ArrayList<>(indices.keySet());
			if (!names.isEmpty()) {
				logNotClosedIndices(names);
				if (timeout.refresh().isTimeout()) {
					//An attempt to again get an opportunity to close the database
					closed = false;
					// Resets closed so a later close call can try again.
					throw new FtsFailedToCloseException("Can not close db. Failed to close some indices.", new TimeoutException());
				}
				// Backs off between attempts: 100, 150, 200 and so on, capped at 5000.
				ThreadSleep.sleepSilent(Math.min(100 + attempt * 50, 5000));
				attempt++;
			}
		}

		Close.closeAll(Arrays.asList(new Object[]{changeLog, log}));
		logDbClosed(closedIndices.value, timeout.refresh().elapsed());
	}
	
	protected boolean waitForCompletionProcessing(Supplier<ILightLog> log, Predicate<IFtsIndexProcessingInfo> filter, int timeout) {
		// Returns at once when nothing is in processing, so the logging below runs only when there
		// is something to wait for.
		if (processing.noProcessing()) {
			return true;
		}
		logIndicesStillInProcessing(log);
		if (!processing.waitForCompletionProcessing(filter, timeout)) {
			logIndicesStillInProcessing(log);
			return false;
		}
		return true;
	}
	
	protected void waitForCompletionProcessingOrFail(Supplier<ILightLog> log, Predicate<IFtsIndexProcessingInfo> filter, int timeout, @Nullable String operation) {
		if (waitForCompletionProcessing(log, filter, timeout)) {
			return;
		}

		// After a timeout, only the first name still matching the filter is reported; if none
		// matches at that point, it returns normally.
		List<String> names = processing.getIndicesInProcessing(filter);
		if (names.isEmpty() == false) {
			throw new FtsIndexLockedException(getDbName(), names.get(0), timeout, operation);
		}
		return;
	}

	protected void logIndicesStillInProcessing(Supplier<ILightLog> log) {
		List<String> list = processing.getIndicesInProcessing();
		if (list.isEmpty() == false) {
			log.get().error(() -> "Some indices still in processing. DbName: " + getDbName() + ", Indices: " + Str.join(", ", list));
		}
	}
	
	protected void logNotClosedIndices(List<String> indexNames) {
		getLogger().error("Not closed indices: " + Str.join(", ", indexNames));
	}
	
	protected void logFailedToCloseIndex(String indexName, Exception ex) {
		getLogger().error(() -> "Failed to close index: " + indexName + ", Cause: " + ErrorTools.makeDetailedText(ex));
	}
	
	protected void logDbClosed(int nClosedIndices, long duration) {
		ILightLog commonLog = IFtsLogManager.Instance.get().getCommonLog();
		commonLog.info(() ->
			"Database closed. Db name: " + getDbName() +
			", Closed indices: " + nClosedIndices +
			", Closing time: " + Duration.ofMillis(duration)
		);
	}
	
	@Override
	public void onIndexBlocked(String indexName, Throwable cause) {
		BoxedValue<IFtsIndex> index = BoxedValue.of(null);
		// Removes the index from the map and marks it IndexClosing in one atomic step, so
		// getOrCreateIndex waits for the close instead of reusing the blocked instance.
		indices.compute(indexName, (key, idx) -> {
			index.value = idx;
			if (idx != null) {
				processing.beginProcessing(new IndexClosing(idx, indexName), nameMngr::removeName);
			}
			return null;
		});
		
		if (index.value == null) {
			return;
		}
		
		// Closes the blocked index on the task executor, retrying up to five times, and then
		// clears the IndexClosing mark with nameMngr::addName so the name stays known and the
		// index can be opened again lazily. It runs under the read lock, so it throws if the
		// database has already been closed.
		class CloseIndexTask extends CallableTask<Boolean> {
			private IFtsIndex index; 	
			
			public CloseIndexTask(IFtsIndex index) {
				super("Close index " + indexName);
				this.index = index;
			}

			@Override
			public Boolean task() throws Exception {
				readLock(db -> {
					ILightLog log = getLogger();
					log.warn(() -> "Index blocked and will be closed. indexName: " + indexName + ", cause: " + ErrorTools.makeShortText(cause));
					log.info(() -> "Start closing index. indexName: " + indexName);
					ActionRepeater repeater = ActionRepeater.builder().logOnNextAttempt(log::error).setMaxAttempts(5).build();
					repeater.repeat(() -> "Close index '" + indexName + "'.", attempt -> {
						((Closeable) index).close();
						return 1;
					});
					log.info(() -> "The index closed but can be reopened. indexName: " + indexName);
					//All operation in just one readLock block.
					//So if reopen happened by user then the index was replaced already.
					//Because getExistingIndex use readLock too.
					processing.endProcessing(indexName, IndexClosing.class, nameMngr::addName);
				});
				return true;
			}
		}
		deps.taskExecutor.get().submit(new CloseIndexTask(index.value));
	}
	
	@Override
	public void onReindexFinished(String indexName) {
		// After a reindex, merges the index on the task executor when it implements
		// IFtsIndexMerger, logs the segment counts before and after (0 when segment info is not
		// available), pauses 500 ms and then tries read mode if the config allows it. Progress
		// moves through 0, 1, 10, 50, 60 and 100.
		class MergeIndexTask extends CallableTask<Boolean> {
			public MergeIndexTask() {
				super("Merge one index " + indexName);
			}

			@Override
			public Boolean task() throws Exception {
				progress.set(0);
				IFtsIndex index = getExistingIndex(indexName);
				progress.set(1);
				if (index instanceof IFtsIndexMerger) {
					IFtsIndexMerger mergeIndex = (IFtsIndexMerger) index;
					progress.set(10);
					long startTime = System.currentTimeMillis();
					int nSegBefore = getSegmentCount(index);
					mergeIndex.forceMerge();
					int nSegAfter = getSegmentCount(index);
					long endTime = System.currentTimeMillis();
					index.getLogger().info(() ->
						"Index merged after finish reindex. " +
						"Time: " + Duration.ofMillis(endTime - startTime) + ", " +
						"numSegmentsBefore: " + nSegBefore + ", " +
						"numSegmentsAfter: " + nSegAfter
					);
					progress.set(50);
				}
				progress.set(60);
				Thread.sleep(500);
				if (cfg.indexConfig.allowReadMode && !index.trySetReadMode()) {
					index.getLogger().warn("Can not set read mode after finishReindex().");
				}
				progress.set(100);
				return true;
			}
			
			@Override
			protected void viewException(Throwable ex) {
				// Looks the index up again so the failure is written to that index's own log.
				IFtsIndex index = getExistingIndex(indexName);
				index.getLogger().error(() -> 
					"Index forceMerge failed. " +
					"\r\nDetails: " + ErrorTools.makeDetailedText(ex)
				);
			}
			
			protected int getSegmentCount(IFtsIndex index) {
				if (index instanceof IFtsIndexSegmentsInfo) {
					return ((IFtsIndexSegmentsInfo) index).getSegmentCount();
				}
				return 0;
			}
		}
		deps.taskExecutor.get().submit(new MergeIndexTask());
	}
	
	@Override
	public long databaseInitTimePoint() {
		return databaseInitTimePoint;
	}

	@Override
	public long lastUpdatedTimePoint() {
		// Covers loaded indices only and returns 0 when none are loaded.
		BoxedLong lastPoint = BoxedLong.of(0);
		indices.forEach((k, v) -> {
			long time = v.getChangesInfo().lastUpdatedTimePoint();
			if (time > lastPoint.value) {
				lastPoint.value = time;
			}
		});
		return lastPoint.value;
	}
	
	public long lastActivityTimePoint() {
		// Starts from the searcher's last query time and keeps the later of it and each loaded
		// index's last update; getSearcher throws once the database is closed.
		IFtsSearchTimings timings = (IFtsSearchTimings) getSearcher();
		BoxedLong lastPoint = BoxedLong.of(timings.lastQueryTimePoint());
		indices.forEach((k, v) -> {
			long time = v.getChangesInfo().lastUpdatedTimePoint();
			if (time > lastPoint.value) {
				lastPoint.value = time;
			}
		});
		return lastPoint.value;
	}

	@Override
	public long lastQueryTimePoint() {
		return ((IFtsSearchTimings) getSearcher()).lastQueryTimePoint();
	}

	@Override
	public IFtsDbUserServices getUserServices() {
		return this;
	}

	@Override
	public IFtsDbSystemServices getSystemServices() {
		return this;
	}

	@Override
	public final IFtsDbTimePoints getTimePoints() {
		return this;
	}

	@Override
	public IFtsRemoteCache getCache() {
		return cache;
	}
	
	@Override
	public IFtsDbStateProvider getDbStateProvider() {
		return deps.rootDeps.dbStateProvider.get();
	}
	
	public IFtsDbSynonymsManager getSynonymsManager() {
		return dictManager;
	}

	@Override
	public IFtsDbDictionariesManager getDictionariesManager() {
		return dictManager;
	}

	@Override
	public IFtsTextHighlighter getTextHighlighter() throws FtsNotFoundException {
		return (IFtsTextHighlighter) getSearcher();
	}

	@Override
	public IFtsIncomingDataContainer getIncomingDataContainer() {
		return incomingData;
	}
	
	@Override
	@Fast(20)
	@SuppressWarnings("unchecked")
	public <T> T findService(Class<?> serviceType) {
		// Returns null for every service once the database is closed.
		if (closed) {
			return null;
		}
		if (serviceType == IFtsDbChangeLog.class) {
			return (T)changeLog;
		} else if (serviceType == IFtsReadModeToggle.class) {
			return (T)readModeToggle;
		} else if (serviceType == IFtsDbMergeManager.class) {
			// Is null when no merge config was given, which makes getService throw for this type.
			return (T)mergeManager;
		} else if (serviceType == IFtsIndexProcessing.class) {
			return (T)processing;
		} else if (serviceType == IFtsDbWarmUp.class) {
			return (T)warmUp;
		} else if (serviceType == IFtsDbReindexInfo.class) {
			return (T)this;
		} else if (serviceType == IFtsDbReindexManager.class) {
			return (T)reindexManager;
		} else if (serviceType == ITaskExecutor.class) {
			return (T)deps.taskExecutor.get();
		} else if (serviceType == ITermsWithConstScore.class) {
			return (T)termsWithConstScore;
		} else if (serviceType == IFtsTermsWithConstScoreUpdater.class) {
			return (T)termsWithConstScore;
		} else if (serviceType == IFtsTermStatistics.class) {
			return (T)deps.rootDeps.termStatistics.get();
		} else if (serviceType == IAnalyzerMap.class) {
			return (T)analyzerMap;
		} else if (serviceType == IFtsReaders.class) {
			return (T)deps.rootDeps.ftsReaders.get();
		} else if (serviceType == IFtsDbDictionariesManager.class) {
			return (T)dictManager;
		} else if (serviceType == IFtsDbSynonymsManager.class) {
			return (T)dictManager;
		} else if (serviceType == IFtsDbStateProvider.class) {
			return (T)deps.rootDeps.dbStateProvider.get();
		} else if (serviceType == IFtsRemoteCache.class) {
			return (T)cache;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<?> serviceType) {
		// Turns a null from findService, whether for an unknown type, a closed database or an
		// absent merge manager, into FtsNotFoundException.
		T s = findService(serviceType);
		if (s == null) {
			throw new FtsNotFoundException(String.format("The service '%s' is not found or supported.", serviceType.getSimpleName()));
		}
		return s;
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append("{")
				.append("dbName='").append(dbName).append('\'')
				.append(", loadedIndices=").append(indices.size())
				.append(", existingIndices=").append(nameMngr.size())
				.append('}')
				.toString();
	}

	@Override
	public IReadList<IFtsIndex> getIndicesInReindexMode(@UnixMillis long currentTime, Duration idleTimeout) {
		BoxedValue<LineList<IFtsIndex>> result = new BoxedValue<>(null);
		long idleTimeoutMillis = idleTimeout.toMillis();
		// Only loaded indexers that are in reindex mode, not in processing, and have added
		// documents at least once are candidates. For example, with currentTime 100000, lastAdded
		// 40000 and a 60000 ms timeout, the duration of 60000 is not greater and is excluded,
		// while at 100001 it is included.
		indices.forEach((k, v) -> {
			if ((v instanceof IFtsIndexer) == false) {
				return;
			}
			if (processing.hasProcessing(v.getIndexName())) {
				return;
			}
			IFtsIndexer indexer = (IFtsIndexer)v;
			if (indexer.reindexMode() == false) {
				return;
			}
			long lastAdded = v.getChangesInfo().lastAddedDocumentsTimePoint();
			long duration = currentTime - lastAdded; 
			if ((lastAdded != 0) && (duration > idleTimeoutMillis)) {
				// The list is allocated only when the first match is found; with no matches, the
				// shared empty list is returned.
				if (result.value == null) {
					result.value = new LineList<>(4);
				}
				result.value.add(v);
			}
		});
		return result.value != null ? result.value : ReadList.empty();
	}

	///////////////////////////////////////////////////////
	//
	//   FtsDatabase: Internal
	//   
	
	@CalledByCtor
	@IsFactory
	protected FtsIndexParams initFtsIndexParams(ILuceneIndexFactory luceneFactory) {
		FtsIndexParams ip = new FtsIndexParams();
		ip.analyzerMap = analyzerMap;
		ip.cfg = cfg.indexConfig; 
		ip.dbInitParams = dbParams;
		ip.freeSpaceChecker = freeSpaceChecker;
		ip.indexEvents = this;
		// Indexing flags depend on dbParams and cfg, both of which are already set when the
		// constructor calls this.
		ip.indexingPurpose = getIndexingFlags();
		ip.queryParserProvider = queryParserProvider;
		ip.indexEngineFactory = new IndexEngineFactory(luceneFactory);
		
		ip.indexToolsFactory = deps.rootDeps.depsFactory.createFtsIndexToolsFactory(
				luceneFactory,
				deps.rootDeps
		);
		return ip;
	}
	
	@CalledByCtor
	protected void logMainConfigParams() {
		ILightLog log = this.log.getDbLogger();
		// Built lazily; the default-values suffix appears only for parameters left null in
		// dbParams.
		log.info(() -> {
			String defaultValues = "";
			FtsDbInitParams init = dbParams;
			if (init.locale == null) {
				defaultValues += ", defaultLocale: " + this.cfg.indexConfig.defaultLanguage; 
			}
			if (init.tokenizer == null) {
				defaultValues += ", defaultTokenizer: " + cfg.defaultTokenizer; 
			}
			return Msg.make(
					"Db: {0}, initial locale: {1}, initial tokenizer: {2}, strictSearch: {3}{4}",
					init.dbName,
					String.valueOf(init.locale),
					String.valueOf(init.tokenizer),
					init.strictSearch,
					defaultValues
			);
		});
		log.info(() ->
			Msg.make(
				"Indexing flags: {0}, " +
				"Language for indexing: {1}, " +
				"Language for query: {2}",
				getIndexingFlags().display(),
				analyzerMap.getDefaultLanguage(AnalyzerFlags.Indexing),
				analyzerMap.getDefaultLanguage(AnalyzerFlags.Query)
			)
		);
		if (cfg.indexConfig.allowReadMode) {
			log.info("Read mode allowed.");
		} else {
			log.info("Read mode denied.");
		}
	}
	
	@CalledByCtor
	protected boolean toggleStemmingAsWildcard(FtsDatabaseConfig cfg) {
		// A stemming analyzer turns stemming-as-wildcard off, and its absence turns it on; the
		// query parser config is cloned before it is changed, and the return value tells whether
		// anything changed.
		LangCode lang = analyzerMap.getDefaultLanguage(AnalyzerFlags.StemIndexing);
		if (lang.isEmpty() == false && cfg.queryParserConfig.stemmingAsWildcard) {
			cfg.queryParserConfig = cfg.queryParserConfig.clone();
			cfg.queryParserConfig.stemmingAsWildcard = false;
			getLogger().info("Parameter stemmingAsWildcard toggled to false.");
			return true;
		} else if (lang.isEmpty() && cfg.queryParserConfig.stemmingAsWildcard == false) {
			cfg.queryParserConfig = cfg.queryParserConfig.clone();
			cfg.queryParserConfig.stemmingAsWildcard = true;
			getLogger().info("Parameter stemmingAsWildcard toggled to true.");
			return true;
		}
		return false;
	}
	
	@CalledByCtor
	protected IFtsDbDictionariesManager createDictionariesManager() {
		IFtsSynonymsReader reader = deps.rootDeps.ftsReaders.get().getSynonymsReader();
		IFtsSynonymsWriter writer = deps.rootDeps.ftsWriters.get().getSynonymsWriter();
		IFtsDictionariesReader dictReader = deps.rootDeps.ftsReaders.get().getDictionariesReader();
		IFtsDbSynonymsLoaderEx synonymsLoader = new FtsDbSynonymsLoader(
				analyzerMap,
				reader,
				this,
				deps.rootDeps.commonSynonyms,
				dbFilesInfo
		);
		// Dynamic synonyms accepted by the manager are handed straight to the query parser as an
		// extension.
		IOnAcceptDynamicSynonyms onAccept = queryParserProvider::setExtension;
		return new FtsDbDictionariesManager(
				synonymsLoader,
				reader,
				writer,
				dbParams,
				dictReader,
				onAccept
		);
	}
	
	@CalledByCtor
	protected void loadDictionaries() {
		// Applies only the Dynamic synonym dictionary at construction.
		dictManager.loadAndApplySynonyms(FtsSynonymDictionaryType.Dynamic);
	}
	
	///////////////////////////////////////////////////////
	//
	//   Opened databases
	//
	
	protected static final Map<String, OpenedDbInfo> openedDatabases = new ConcurrentHashMap<>();
	
	protected static void addOpenedDb(FtsDatabase db) {
		// Keyed by the database folder; a key already present makes compute throw, which leaves
		// the existing entry in place.
		String key = db.dbFilesInfo.getDbFolders().getDbFolder();
		OpenedDbInfo info = new OpenedDbInfo(db.getDbName());
		openedDatabases.compute(key, (path, prevPoint) -> {
			if (prevPoint != null) {
				// The earlier opener's OpenedDbInfo, which carries its stack trace, is passed into
				// the exception so both opening points can be seen.
				throw new FtsDbAlreadyOpenedException(
						"Another FtsDatabase already opened for folder: " + path,
						prevPoint
				).putDbName(db.dbName);
			}
			return info;
		});
	}
	
	protected static void removeOpenedDb(FtsDatabase db) {
		String key = db.dbFilesInfo.getDbFolders().getDbFolder();
		// Removes by folder key, freeing the folder for a new instance.
		openedDatabases.remove(key);
	}
	
	
	/**
	 * Supplied to the merge manager as its source of the database; it yields null once the
	 * database is closed.
	 */
	@ReturnNull
	protected IFtsDatabase getDbForOneMergeOperation() {
		if (closed) {
			return null;
		}
		return this;
	}
	
	///////////////////////////////////////////////////////
	//
	//   Nested classes
	//

	protected static class IndexRemoving extends BaseIndexProcessingInfo {
		public IndexRemoving(IFtsIndex index, String indexName) {
			super(index, indexName);
		}
	}
	
	/**
	 * Marks a blocked index while its background close runs; endProcessing is given this class to
	 * clear the mark.
	 */
	protected static class IndexClosing extends BaseIndexProcessingInfo {
		public IndexClosing(IFtsIndex index, String indexName) {
			super(index, indexName);
		}
	}
	
	protected static class BaseIndexProcessingInfo implements IFtsIndexProcessingInfo {
		protected final IFtsIndex index;
		protected final String indexName;
		
		public BaseIndexProcessingInfo(IFtsIndex index, String indexName) {
			this.index = index;
			this.indexName = indexName;
		}
		
		@Override
		public IFtsIndex getIndex() {
			return index;
		}
		
		@Override
		public String getIndexName() {
			return indexName;
		}
	}
	
	protected class DatabaseSchemas implements IFtsDatabaseSchemas {

		@Override
		@Nullable
		public IFtsDocSchema getSchema(IFtsSchemaId id) {
			// Looks only at loaded indices and returns null for any other index.
			IFtsIndex index = indices.get(id.getIndexName());
			if (index == null) {
				return null;
			}
			return index.getSchemas().getSchema(id.getSchemaVersion());
		}
		
		@Override
		public IFtsIndexSchemas getIndexSchemas(String indexName) {
			// Unlike getSchema, this opens or creates the index when it is not loaded.
			MaybeNew<IFtsIndex> index = getOrCreateIndex(indexName);
			return index.obj.getSchemas();
		}

		@Override
		public Enumeration<IFtsIndexSchemas> getAllSchemas() {
			// Covers loaded indices only.
			return Flow.of(indices.values()).map(IFtsIndex::getSchemas).reduce();
		}

		public boolean inMemoryOnly() {
			return false;
		}

	}
		
	/**
	 * An exception object used to record where, when and on which thread a database folder was
	 * first opened, so a later duplicate open can report it.
	 */
	protected static class OpenedDbInfo extends FtsSavedStackTraceException {

		protected final String dbName;
		protected final String threadName;
		protected final long time;
		
		public OpenedDbInfo(String dbName) {
			super(null);
			this.dbName = dbName;
			this.time = System.currentTimeMillis();
			this.threadName = ThreadTools.getTaskName(Thread.currentThread());
		}
		
		@Override
		public String getMessage() {
			// Formats the recorded open time as ISO 8601 together with the thread name taken when
			// the database was registered.
			return String.format(
					"The stack point where db '%s' was opened earlier. Time: %s, Thread: '%s'.", 
					dbName,
					DateFormat_Iso8601.longExt().format(new Date(time)),
					threadName
				);
		}

	}
}
