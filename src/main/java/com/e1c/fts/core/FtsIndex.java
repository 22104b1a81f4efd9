/*
 * Wraps a full-text index built on one to three Lucene index engines whose references are swapped
 * under a read-write lock. In normal mode one engine serves both searching and writing. During a
 * reindex, or while the index is frozen, writes go to a separate engine on another folder while
 * searches see both engines. Indexing, removal, merging and searching take the read lock and run
 * alongside each other. Reindex, freeze, unfreeze, close and remove take the write lock with a
 * timeout and replace engine references. Incoming documents are grouped by FtsDocBatches,
 * converted to Lucene documents and applied to the write engine, with rejected documents passed
 * through a resolver and retried.
 */
package com.e1c.fts.core;

import com.e1c.base.BoxedInt;
import com.e1c.base.ISharedRef;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.concurrent.Async;
import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.concurrent.IReadWriteTryLock;
import com.e1c.base.exception.ParseException;
import com.e1c.base.io.ICompoundPath;
import com.e1c.base.io.IDataPackageSender;
import com.e1c.base.log.IJavaLogger;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.Duration;
import com.e1c.core.Close;
import com.e1c.core.Funcs;
import com.e1c.core.Maybe;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.concurrent.ThreadTools;
import com.e1c.core.concurrent.UninterruptedBlock;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.exception.LoggedException;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Str;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.convert.FtsBadDocumentResolver;
import com.e1c.fts.api.convert.IFtsDocsetAdjuster;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.fts.api.core.CalcStateFlags;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexChangesInfo;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.core.internal.IFtsIndexMerger;
import com.e1c.fts.api.core.internal.IFtsIndexSegmentsInfo;
import com.e1c.fts.api.exception.FtsDeserializeException;
import com.e1c.fts.api.exception.FtsException;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.exception.FtsIndexClosedException;
import com.e1c.fts.api.exception.FtsIndexLockedException;
import com.e1c.fts.api.exception.FtsIndexationFailedException;
import com.e1c.fts.api.exception.FtsParseException;
import com.e1c.fts.api.exception.FtsReindexException;
import com.e1c.fts.api.exception.FtsUpdateIndexFailedException;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsEvent;
import com.e1c.fts.api.model.FtsIndexState;
import com.e1c.fts.api.model.FtsIndexationReport;
import com.e1c.fts.api.model.IFtsDocEnumeration;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsSchemaId;
import com.e1c.fts.api.search.internal.IFtsSearcherProvider;
import com.e1c.fts.api.storage.FinishReindexFlags;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.fts.convert.FtsBadDocumentResolver_Base;
import com.e1c.fts.convert.FtsDocumentToLuceneConverter;
import com.e1c.fts.convert.FtsUniqueKey;
import com.e1c.fts.convert.LuceneKeyQueryBuilder;
import com.e1c.lucene.convert.api.IConvertersFinder;
import com.e1c.lucene.index.IndexEngine;
import com.e1c.lucene.index.IndexEngineConfig;
import com.e1c.lucene.index.IndexSerializer;
import com.e1c.lucene.query.api.IQueryParser;
import com.e1c.lucene.query.api.ParsedQuery;
import com.e1c.lucene.query.api.QueryParserParams;
import com.e1c.meta.Experimental;
import com.e1c.meta.Getter;
import com.e1c.meta.Idempotent;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.Closeable;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * readEngine/writeEngine/oldEngine меняются только под writeLock от indexLock. Флаг closed проверяется после захвата readLock от indexLock.
 * Закрытие индекса может произойти, когда во внешнем коде ещё остались ссылки на него.
 */
@Threadsafe
public class FtsIndex implements IFtsIndex, IFtsIndexer, IFtsIndexSegmentsInfo, IFtsIndexMerger, IFtsSearcherProvider, IFtsIndexChangesInfo, Closeable {
	/**
	 * Logger for this index, obtained from the log manager by database and index name.
	 */
	protected final ILightLog log;
	protected final FtsIndexDependencies deps;
	protected final FtsIndexConfig cfg;
	protected final IFtsIndexStorage storage;
	protected final IFtsIndexSchemas schemas;
	protected final IFtsDocsetAdjuster docsetAdjuster;
	/**
	 * Builds the per-document key queries that Update and Delete batches use to find existing
	 * documents.
	 */
	protected final LuceneKeyQueryBuilder queryBuilder;
	/**
	 * Cleared when a reindex starts and again when it finishes.
	 */
	protected final IFtsDocumentCache documentCache;
	/** @GuardedBy indexLock */
	protected volatile IndexEngine readEngine = null;
	/** @GuardedBy indexLock */
	protected volatile IndexEngine writeEngine = null;
	/** @GuardedBy indexLock */
	protected volatile IndexEngine oldEngine = null;
	/** @GuardedBy indexLock */
	protected volatile boolean closed = false;
	/**
	 * The read lock is held by operations that use the engines; the write lock is held while
	 * engine references change and while closing.
	 */
	protected final IReadWriteTryLock indexLock;
	protected final FtsIndexParams params;
	/**
	 * Running total of documents added, updated or deleted by this instance: indexing batches,
	 * remove and removeAllDocs add to it, and nothing resets it.
	 */
	protected AtomicLong countRuntimeChanges = new AtomicLong(0);
	/**
	 * Raised only while switchToReadModeDeltaIndex reopens the delta engine; searchers that cannot
	 * get the read lock then wait for it instead of searching without the lock.
	 */
	protected volatile boolean lockNewSearch = false;

	/**
	 * Opens the engines that match the storage state found on disk; storage must exist before
	 * schemas and the adjuster, which receive it or this index.
	 */
	public FtsIndex(IFtsIndexFoldersInfo indexFolders, FtsIndexParams params, FtsIndexDependencies indexDeps) {
		this.params = Objects.requireNonNull(params);
		this.deps = Objects.requireNonNull(indexDeps);
		this.cfg = params.cfg;
		String dbName = indexFolders.getDbName();
		String indexName = indexFolders.getIndexName();
		this.log = IFtsLogManager.Instance.get().getIndexLogger(dbName, indexName);
		this.indexLock = new ReadWriteLocker();
		this.queryBuilder = params.indexToolsFactory.createLuceneKeyQueryBuilder();
		this.storage = deps.storageFactory.get().createFtsIndexStorage(indexFolders);
		try {
			this.schemas = params.indexToolsFactory.createPersistentSchemas(storage);
			this.documentCache = params.indexToolsFactory.createDocumentCache(cfg);
			this.docsetAdjuster = params.indexToolsFactory.createDocsetAdjuster(this);

			// Reindex in progress: new documents keep going to the new folder while searches still
			// use the active folder.
			if (storage.isReindexing()) {
				writeEngine = createIndexEngine(storage.getNewIndexFolder());
				readEngine = createIndexEngine(storage.getActiveIndexFolder());

			} else if (storage.isIndexFrozen() && !storage.isDeltaIndexInBackup()) {
				readEngine = createIndexEngine(storage.getActiveIndexFolder());
				writeEngine = createIndexEngine(storage.getDeltaIndexFolder());

			} else {
				// Normal mode: the same engine object is used for reading and writing, which every
				// splitMode check relies on.
				readEngine = createIndexEngine(storage.getActiveIndexFolder());
				writeEngine = readEngine;
			}
		} catch (Throwable t) {
			// Hands the engines created so far to Close.closeOthers together with the original
			// error, then rethrows it.
			Close.closeOthers(t, readEngine, writeEngine);
			throw t;
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public String getIndexName() {
		return storage.getIndexName();
	}

	public String getDbName() {
		return storage.getDbName();
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public IFtsIndexSchemas getSchemas() {
		return this.schemas;
	}

	public IFtsIndexFoldersInfo getIndexFolders() {
		return storage.getIndexFolders();
	}

	public IFtsIndexStorage getStorage() {
		return storage;
	}

	@Override
	@Getter
	public ILightLog getLogger() {
		return this.log;
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public IFtsIndexer getIndexer() {
		return this;
	}

	@Override
	public boolean startReindex() {
		// Free space is checked and the cache cleared before any attempt to take the lock.
		params.freeSpaceChecker.checkFreeSpace();

		this.documentCache.clear();
		// Waits at most reindexGetLockTimeout; failure is logged and thrown as a locked-index
		// error.
		if (!indexLock.writeLock().tryLock(cfg.reindexGetLockTimeout)) {
			throw logException(new FtsIndexLockedException(getDbName(), getIndexName(), cfg.reindexGetLockTimeout, "Start reindex"));
		}

		try {
			checkClosed();

			// Storage already reindexing: with an old engine left open, the earlier reindex is
			// finished first with a backup; with separate engines, this instance already writes to
			// the new folder, so its documents are wiped and false tells the caller nothing new
			// was started.
			if (storage.isReindexing()) {
				if (oldEngine != null) {
					finishReindex(FinishReindexFlags.MakeBackup);
				} else if (writeEngine != readEngine) {
					log.warn("Reindex already started.");
					writeEngine.deleteAllDocuments();
					return false;
				}
			}

			// An old engine that survived finishReindex means its close failed earlier; a new
			// reindex is refused.
			if (oldEngine != null) {
				throw new FtsReindexException(getDbName(), getIndexName(), "Previous reindexation is not finished correctly.");
			}

			// A folder that is not new while engines are already split means the reindex was
			// started before; the same wipe-and-return-false rule applies.
			MaybeNew<ICompoundPath> newFolder = storage.startReindex();
			if (!newFolder.isNew) {
				if (writeEngine != readEngine) {
					log.warn("Reindex already started.");
					writeEngine.deleteAllDocuments();
					return false;
				}
			}

			// Only the write engine moves to the new folder, so searches keep using the active
			// index until finishReindex; true is returned only here.
			writeEngine = createIndexEngine(newFolder.obj);
			log.info("Reindex started.");
			return true;

		} finally {
			indexLock.writeLock().unlock();
		}
	}

	/**
	 * Returns true only when storage reports that this call completed the reindex.
	 */
	@Override
	public boolean finishReindex(FinishReindexFlags flags) {
		checkClosed();

		// Оптимистичная проверка до захвата блокировки.
		if (!storage.isReindexing()) return false;

		if (!indexLock.writeLock().tryLock(cfg.reindexGetLockTimeout)) {
			throw logException(new FtsIndexLockedException(getDbName(), getIndexName(), cfg.reindexGetLockTimeout, "Finish reindex"));
		}

		boolean reindexFinished = false;
		try {
			checkClosed();
			if (!storage.isReindexing()) return false;

			// The active engine becomes oldEngine and the new engine serves reads, leaving
			// readEngine == writeEngine; the old engine is closed right after.
			if (storage.stopReindex() && readEngine != writeEngine) {
				oldEngine = readEngine;
				readEngine = writeEngine;
			}

			closeOldIndex();
			// False here means storage had already been finished by someone else.
			if (storage.finishReindex(flags)) {
				reindexFinished = true;
				log.info("Reindex finished.");
			} else {
				log.warn("Somebody finished reindexing but not me.");
			}
			this.documentCache.clear();

		} finally {
			indexLock.writeLock().unlock();
		}

		// The reindex-finished event is raised only after the write lock has been released.
		if (reindexFinished && params.indexEvents != null) {
			params.indexEvents.onReindexFinished(getIndexName());
		}
		return reindexFinished;
	}

	/** @GuardedBy indexLock.writeLock() */
	protected boolean closeOldIndex() {
		if (oldEngine == null) return false;

		// The context text only labels log and error messages.
		String context = storage.isReindexing() ? "Finish reindex" : "Unfreeze index";
		closeIndexEngine(oldEngine, context);
		oldEngine = null;
		return true;
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public boolean trySetReadMode() {
		if (!cfg.allowReadMode) return false;
		if (closed || storage.isReindexing()) return false;
		if (!indexLock.writeLock().tryLock()) return false;

		try {
			// Rechecked under the lock because close or a reindex may have started between the
			// unlocked checks and the lock.
			if (closed) return false;
			if (storage.isReindexing()) {
				log.warn("Can not set read mode due to reindexing is still going on.");
				return false;
			}

			if (!writeEngine.trySetReadMode()) {
				return false;
			}

			log.info("Read mode is turned on.");
			return true;

		} finally {
			indexLock.writeLock().unlock();
		}
	}

	@Override
	public boolean isReadMode() {
		// Read without the lock, so the answer may already be stale.
		return !closed && writeEngine.isReadMode();
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public void forceMerge() {
		// Runs under the read lock, so indexing may continue; both merges run synchronously
		// through Async.Off.
		indexLock.readLock().lock();
		try {
			checkClosed();
			writeEngine.forceMerge(Async.Off);
			writeEngine.forceMergeDeletes(Async.Off);

		} catch (Throwable e) {
			// Closed or interrupted engine errors raise the blocked event before the error is
			// rethrown unchanged.
			if (isIndexBroken(e)) {
				onIndexBlocked(e);
			}
			throw e;
		} finally {
			indexLock.readLock().unlock();
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public boolean reindexMode() {
		return storage.isReindexing();
	}

	/**
	 * Переключает индекс в режим, когда он принимает изменения в отдельную папку. Основная папка при этом заморожена для записи.
	 */
	@Override
	public void freeze() {
		// The whole freeze runs under one write lock, so no indexing or structural change can
		// interleave.
		if (!indexLock.writeLock().tryLock(cfg.freezeIndexGetLockTimeout)) {
			throw logException(new FtsIndexLockedException(getDbName(), getIndexName(), cfg.freezeIndexGetLockTimeout, "Freeze index"));
		}

		try {
			// Completes any pending reindex with a backup first; it returns false and does nothing
			// when no reindex is running.
			finishReindex(FinishReindexFlags.MakeBackup);

			// The active engine must accept read mode within the freeze timeout, or the freeze is
			// abandoned with a locked-index error.
			if (!readEngine.switchToReadMode(cfg.freezeIndexGetLockTimeout)) {
				log.error("Failed to freeze index. Cause: Can not switch to read mode.");
				throw LoggedException.set(new FtsIndexLockedException(getDbName(), getIndexName(), cfg.freezeIndexGetLockTimeout, "Freeze index"));
			}

			MaybeNew<ICompoundPath> newFolder = storage.freeze();
			// Storage was already frozen. With split engines the existing delta engine stays in
			// use; otherwise the leftover delta folder is deleted so a fresh delta engine starts
			// empty.
			if (!newFolder.isNew) {
				log.warn("Index already frozen.");
				if (readEngine != writeEngine) return;

				try {
					Fs.deleteFolderIfExists(newFolder.obj.get());

				} catch (Throwable t) {
					log.error("Failed to freeze index. Cause: Can not remove delta-index.");
					// On failure storage is unfrozen again so its state matches the engines that
					// are still open.
					cancelFreeze(t);
					throw t;
				}
			}

			try {
				// From here writes go to the delta folder while the active engine stays in read
				// mode for searches.
				writeEngine = createIndexEngine(newFolder.obj);
				log.info("Index frozen.");

			} catch (Throwable ex) {
				log.error("Failed to freeze index. Cause: Can not create delta-index.");
				cancelFreeze(ex);
				logException(ex);
				throw ex;
			}

		} finally {
			indexLock.writeLock().unlock();
		}
	}

	@Override
	public boolean isIndexFrozen() {
		return storage.isIndexFrozen();
	}

	/**
	 * An error from storage.unfreeze is attached to the original error as suppressed, so the
	 * original error is the one thrown.
	 */
	protected void cancelFreeze(Throwable error) {
		try {
			storage.unfreeze();
		} catch (Throwable t) {
			error.addSuppressed(t);
		}
	}

	/**
	 * Обратно переключаем дельта-индекс в основной режим индексирования.
	 */
	@Override
	public void unfreeze() {
		// Same as unfreeze with no sender, so the delta index is not sent anywhere.
		unfreeze(null);
	}

	@Override
	public void unfreeze(IDataPackageSender sender) {
		// Uses the close timeout for the write lock.
		if (!indexLock.writeLock().tryLock(cfg.closeIndexGetLockTimeout)) {
			throw logException(new FtsIndexLockedException(getDbName(), getIndexName(), cfg.closeIndexGetLockTimeout, "Unfreeze index"));
		}

		try {
			if (!storage.isIndexFrozen()) {
				log.info("Index already unfroze.");
				return;
			}

			// Split engines mean this instance froze the index and holds the delta engine; a
			// single engine means the delta was not opened here.
			if (writeEngine == readEngine) {
				unfreezeNextAttempt(sender);
			} else {
				unfreezeFirstAttempt(sender);
			}

		} finally {
			indexLock.writeLock().unlock();
		}
	}

	/**
	 * With an empty delta the delta engine is just closed and storage unfrozen. Otherwise the
	 * delta is put into read mode, merged into the active engine, closed, backed up and sent
	 * before storage is unfrozen.
	 */
	protected void unfreezeFirstAttempt(IDataPackageSender sender) {
		log.info("Unfreezing index started.");
		int numDocs = writeEngine.numDocs();

		if (numDocs == 0) {
			// The delta engine becomes oldEngine so closeOldIndex closes it and clears the field.
			oldEngine = writeEngine;
			writeEngine = readEngine;
			closeOldIndex();
			if (storage.unfreeze()) {
				log.info("Index unfroze. Delta-index was empty.");
			} else {
				log.info("Index already unfroze. Delta-index was empty.");
			}
			return;
		}

		switchToReadModeDeltaIndex();
		ICompoundPath deltaIndex = writeEngine.getIndexFolderPath();
		mergeDeltaIndex(deltaIndex, numDocs);

		// switchToReadModeDeltaIndex may have replaced writeEngine with a reopened delta engine,
		// which is still separate, so this check still holds.
		if (writeEngine != readEngine) {
			oldEngine = writeEngine;
			writeEngine = readEngine;
			closeOldIndex();
		}
		// A null backup path leaves the original delta folder as the one that is sent.
		ICompoundPath backup = storage.backupDeltaIndex();
		if (backup != null) {
			deltaIndex = backup;
		}

		sendDeltaIndex(sender, deltaIndex.get());

		if (storage.unfreeze()) {
			log.info("Index unfroze.");
		} else {
			log.info("Index already unfroze.");
		}
	}

	/**
	 * Handles an unfreeze where no delta engine is open: a leftover old engine is closed, and the
	 * delta folder is merged only if it was not backed up, since a backed-up delta was merged
	 * before its backup.
	 */
	protected void unfreezeNextAttempt(IDataPackageSender sender) {
		log.info("Unfreezing index started. Maybe it is next attempt.");
		closeOldIndex();
		ICompoundPath deltaIndex = storage.getDeltaIndexFolder();
		// With no delta folder there is nothing to merge or send, so only the storage state is
		// reset.
		if (deltaIndex == null) {
			storage.unfreeze();
			log.warn("Index unfroze abnormally. Delta-index not found.");
			return;
		}

		if (!storage.isDeltaIndexInBackup()) {
			// The document count is unknown here, so -1 appears in the log.
			mergeDeltaIndex(deltaIndex, -1);
			ICompoundPath backup = storage.backupDeltaIndex();
			if (backup != null) {
				deltaIndex = backup;
			}
		}

		sendDeltaIndex(sender, deltaIndex.get());
		if (storage.unfreeze()) {
			log.info("Index unfroze. Next attempt.");
		} else {
			log.info("Index already unfroze. Next attempt.");
		}
	}

	/**
	 * numDocs is used only for the log line; failures are logged, tagged with LoggedException.set
	 * and rethrown as they are.
	 */
	protected void mergeDeltaIndex(ICompoundPath deltaIndex, int numDocs) {
		try {
			long startTime = System.currentTimeMillis();
			readEngine.addIndexes(deltaIndex.get());
			Duration duration = Duration.ofMillis(System.currentTimeMillis() - startTime);
			log.info("Delta-index merged. NumDocs: " + numDocs + ", Duration: " + duration);

		} catch (Throwable t) {
			log.error("Failed to merge delta-index. NumDocs: " + numDocs, t);
			LoggedException.set(t);
			throw t;
		}
	}

	/**
	 * Called under the write lock held by unfreeze.
	 */
	protected void switchToReadModeDeltaIndex() {
		// the delta-index is about to be merged into the base index, so it is switched to read mode first;
		// if that times out, the delta-index is reopened
		if (!writeEngine.switchToReadMode(60_000)) {
			log.error("Switch delta-index to read mode has timed out. We will reopen index.");

			// Raised so searchers that fail tryLock wait for the reopened engine instead of
			// searching without the lock.
			lockNewSearch = true;
			try {
				ICompoundPath path = writeEngine.getIndexFolderPath();

				// swap, close and reopen
				oldEngine = writeEngine;
				// writeEngine points at the read engine for a moment so closeOldIndex can close
				// the delta engine; a new engine is then opened on the same folder.
				writeEngine = readEngine;
				closeOldIndex();
				writeEngine = createIndexEngine(path);
			} finally {
				lockNewSearch = false;
			}
		}
	}

	/**
	 * Without a sender nothing is sent; otherwise the serializer writes the index folder into the
	 * package stream the sender provides.
	 */
	protected void sendDeltaIndex(@Nullable IDataPackageSender sender, String deltaIndexPath) {
		if (sender == null) return;

		sender.sendPackage(out -> {
			IndexSerializer serializer = new IndexSerializer();
			serializer.serializeIndex(deltaIndexPath, out);
		});

		log.info("Delta-index sent to this address: " + sender.getAddress());
	}

	public boolean splitMode() {
		// True during a reindex or a freeze while two engines are open; read without the lock.
		return readEngine != writeEngine;
	}

	@Override
	@UnixMillis
	public long lastUpdatedTimePoint() {
		// Both time points come from the write engine, which in split mode is the new or delta
		// engine.
		return this.writeEngine.lastUpdatedTimePoint();
	}

	@Override
	@UnixMillis
	public long lastAddedDocumentsTimePoint() {
		return this.writeEngine.lastAddedDocumentsTimePoint();
	}

	@Override
	public long getCountRuntimeChanges() {
		return countRuntimeChanges.get();
	}

	@Override
	public IFtsIndexChangesInfo getChangesInfo() {
		return this;
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public FtsIndexState getIndexState(CalcStateFlags flags) {
		// Engine fields are copied once into locals so every figure comes from the same set of
		// engines.
		indexLock.readLock().lock();
		try {
			checkClosed();
			IndexEngine writeEng = this.writeEngine;
			IndexEngine readEng = this.readEngine;
			IndexEngine oldEng = this.oldEngine;
			FtsIndexState info = new FtsIndexState();
			info.indexName = storage.getIndexName();
			info.externalRefsCount = readEng.openedRefsCount();
			info.numAvailableDocs = readEng.numDocs();
			// In split mode counts are summed: 100 documents in the read engine and 5 in the write
			// engine give 105 available and 5 new; with one engine numNewDocs is not touched here.
			if (readEng != writeEng) {
				info.externalRefsCount += writeEng.openedRefsCount();
				info.numAvailableDocs += writeEng.numDocs();
			}
			info.segmentCount = readEng.getSegmentCount();
			if (writeEng != readEng) {
				info.segmentCount += writeEng.getSegmentCount();
				info.numNewDocs += writeEng.numDocs();
			}
			info.reindexMode = storage.isReindexing();
			info.isIndexFrozen = storage.isIndexFrozen();
			info.splitMode = writeEng != readEng;
			info.lastUpdatedTime = writeEng.lastUpdatedTimePoint();
			fillIndexSize(info, readEng, writeEng, oldEng, flags);
			return info;
		} finally {
			indexLock.readLock().unlock();
		}
	}

	/**
	 * Same document sum as getIndexState, without the other figures.
	 */
	public int getNumAvailableDocs() {
		indexLock.readLock().lock();
		try {
			checkClosed();
			IndexEngine writeEng = this.writeEngine;
			IndexEngine readEng = this.readEngine;
			int numAvailableDocs = readEng.numDocs();
			if (readEng != writeEng) {
				numAvailableDocs += writeEng.numDocs();
			}
			return numAvailableDocs;
		} finally {
			indexLock.readLock().unlock();
		}
	}

	/**
	 * With no old engine, current size is the read engine and new size the write engine, or 0 with
	 * one engine. With an old engine and one engine, current is the old engine and new is the read
	 * engine. With an old engine in split mode, current adds the old and read engines and new is
	 * the write engine.
	 */
	protected void fillIndexSize(FtsIndexState state, IndexEngine readEngine, IndexEngine writeEngine, @Nullable IndexEngine oldEngine, CalcStateFlags flags) {
		// With the FSync flag, each engine's metadata is synced before its size is measured.
		boolean fsync = flags.hasExact(CalcStateFlags.FSync);
		IndexEngine.CalcSize calcFlags = fsync ? IndexEngine.CalcSize.SilentSync : IndexEngine.CalcSize.Silent;
		if (oldEngine == null) {
			if (fsync) {
				readEngine.syncMetaData();
			}
			state.currentIndexSize = readEngine.calcTotalSize(calcFlags);
			if (writeEngine != readEngine) {
				if (fsync) {
					writeEngine.syncMetaData();
				}
				state.newIndexSize = writeEngine.calcTotalSize(calcFlags);
			} else {
				state.newIndexSize = 0;
			}
			return;
		}

		// old engine is still open
		if (fsync) {
			oldEngine.syncMetaData();
		}
		state.currentIndexSize = oldEngine.calcTotalSize(calcFlags);
		if (writeEngine == readEngine) {
			if (fsync) {
				readEngine.syncMetaData();
			}
			state.newIndexSize = readEngine.calcTotalSize(calcFlags);
			return;
		}

		// split-mode
		if (fsync) {
			readEngine.syncMetaData();
			writeEngine.syncMetaData();
		}
		state.currentIndexSize += readEngine.calcTotalSize(calcFlags);
		state.newIndexSize = writeEngine.calcTotalSize(calcFlags);
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public void addIndex(String folderPath) {
		// Merges an external index folder into the write engine under the read lock.
		indexLock.readLock().lock();
		try {
			checkClosed();
			params.freeSpaceChecker.checkFreeSpace();
			writeEngine.addIndexes(folderPath);

		} catch (FtsFreeSpaceNotEnoughException ex) {
			throw ex;

		} catch (Exception ex) {
			log.error("Failed to add delta-index.", ex);
			throw LoggedException.set(new FtsUpdateIndexFailedException("Failed to add delta-index.", ex));

		} finally {
			indexLock.readLock().unlock();
		}
	}

	@Override
	public FtsIndexationReport index(FtsDocset docset) {
		// Uses the base resolver with its default settings for failed and bad documents.
		FtsBadDocumentResolver resolver = new FtsBadDocumentResolver_Base(FtsBadDocumentResolver_Base.defaultCfgForFailedDocuments(),
				FtsBadDocumentResolver_Base.defaultCfgForBadDocuments());
		return index(docset, resolver);
	}

	@Override
	public FtsIndexationReport index(FtsDocset docset, FtsBadDocumentResolver resolver) {
		// The report is started before the lock is taken, and the logging resolver writes its
		// counts into it.
		FtsIndexationReport report = FtsIndexationReport.start(docset.id, DateTime.now());
		FtsBadDocumentResolver localResolver = makeBadDocumentResolverWithLogging(report, resolver);

		indexLock.readLock().lock();
		try {
			checkClosed();
			params.freeSpaceChecker.checkFreeSpace();

			FtsDocset adjustedDocset = docsetAdjuster.adjust(docset, localResolver);
			log.info(() -> "Start indexing docset, docset id: " + docset.id);
			indexDocumentsByBatches(adjustedDocset, report, localResolver);
			report.finish();
			log.info(() -> "Docset indexing finished.\r\n" + "Report: " + report);
			return report;

		} catch (Exception ex) {
			// Every Exception goes through handleIndexationException, which logs it once and picks
			// the exception type that is thrown.
			throw handleIndexationException(ex, report);

		} finally {
			indexLock.readLock().unlock();
		}
	}

	/**
	 * Logs the document's error and bad attributes, then delegates to the external resolver.
	 * Example: a document with an error that the resolver drops adds 1 to skipped and 1 to failed;
	 * a returned document that still has an error also counts as skipped and failed; a returned
	 * document with bad attributes counts as bad and is indexed.
	 */
	protected FtsBadDocumentResolver makeBadDocumentResolverWithLogging(FtsIndexationReport report, FtsBadDocumentResolver external) {
		FtsBadDocumentResolver localResolver = badDoc -> {
			int failedCount = 0;
			if (badDoc.getError() != null) {
				failedCount++;
				log.error(() -> "Failed document. docSetId: " + badDoc.getDocSetId() + ", docKey: " + FtsUniqueKey.of(badDoc) + ", cause: "
						+ ErrorTools.makeShortText(badDoc.getError()));
				log.error(badDoc.getError());
			}
			if (badDoc.getBadAttrs().size() > 0) {
				log.warn(() -> "The document has " + badDoc.getBadAttrs().size() + " bad attrs: " + FtsUniqueKey.of(badDoc));
				badDoc.getBadAttrs().forEach((key, value) -> log.warn(() -> "Bad doc attr. id: " + key + ", cause: " + ErrorTools.makeShortText(value)));
			}
			FtsDocument result = external.apply(badDoc);
			if (result == null) {
				report.skippedCount++;
				report.failedCount += failedCount;
				return null;
			}
			if (result.getError() != null) {
				report.skippedCount++;
				report.failedCount++;
				return null;
			}
			if (result.getBadAttrs().size() > 0) {
				report.badCount++;
			}
			return result;
		};
		return localResolver;
	}

	@Override
	public void remove(String searchQuery) {
		// An empty query does nothing and "*" clears the whole write engine through removeAllDocs.
		if (Str.isEmpty(searchQuery)) return;
		if (searchQuery.equals("*")) {
			removeAllDocs();
			return;
		}

		indexLock.readLock().lock();
		try {
			checkClosed();
			IndexEngine engine = this.writeEngine;

			// Strict search uses the strict query analyzer, otherwise the stemming one.
			AnalyzerFlags analyzerFlags = AnalyzerFlags.StemQuery;
			if (params.dbInitParams.strictSearch) {
				analyzerFlags = AnalyzerFlags.StrictQuery;
			}
			Analyzer analyzer = params.analyzerMap.getDefaultAnalyzer(analyzerFlags);

			IConvertersFinder converters = deps.convertersFinderFactory.get().createConvertersFinder(schemas);
			// This local params shadows the field, so the parser provider is read through
			// this.params.
			QueryParserParams params = QueryParserParams.of(analyzer);
			params.setConvertersFinder(converters);
			IQueryParser parser = this.params.queryParserProvider.getQueryParser(params);

			ParsedQuery query;
			try {
				query = parser.parseQuery(searchQuery);
			} catch (ParseException ex) {
				throw new FtsParseException(ex);
			}

			try {
				int nDeleted = engine.deleteDocuments(query.resultQuery);
				countRuntimeChanges.getAndAdd(nDeleted);

			} catch (Exception ex) {
				// Closed or interrupted engine errors raise the blocked event and are reported as
				// a closed index; other failures become update failures that quote the query.
				if (isIndexBroken(ex)) {
					onIndexBlocked(ex);
					throw new FtsIndexClosedException(getDbName(), getIndexName(), ex);
				}
				throw new FtsUpdateIndexFailedException(String.format("Delete documents failed by query: %s", searchQuery), ex);
			}

		} finally {
			indexLock.readLock().unlock();
		}
	}

	/**
	 * Refused during a reindex, with -1 passed as the timeout. Only the write engine is cleared,
	 * which is the delta engine while the index is frozen.
	 */
	public void removeAllDocs() throws FtsIndexLockedException {
		indexLock.readLock().lock();
		try {
			checkClosed();
			if (reindexMode()) {
				throw new FtsIndexLockedException(getDbName(), getIndexName(), -1, "ClearIndex");
			}

			IndexEngine engine = this.writeEngine;
			int numDocs = engine.deleteAllDocuments();
			countRuntimeChanges.addAndGet(numDocs);

		} finally {
			indexLock.readLock().unlock();
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public ISharedRef<?>[] getSearchers() {
		// Retries only AlreadyClosedException, with a pause of 1 between attempts: the fifth
		// failure is rethrown, as is any failure when the sleep is interrupted.
		for (int count = 0;;) {
			try {
				return getSearchersInternal();

			} catch (AlreadyClosedException ex) {
				// Движок мог быть закрыт на короткое время. Повторяем после паузы.
				if (++count > 4) throw ex;
				if (!ThreadSleep.sleepSilent(1)) {
					throw ex;
				}
			} catch (FtsIndexClosedException ex) {
				// A closed index is rethrown at once and never retried.
				throw ex;
			}
		}
	}

	/**
	 * The caller receives shared references that it must close, as open does with its one
	 * reference.
	 */
	protected ISharedRef<?>[] getSearchersInternal() throws AlreadyClosedException {
		// Без блокировки поиск выполняется небезопасно, кроме случая, когда новые поиски заперты.
		boolean lock = indexLock.readLock().tryLock();
		// If tryLock fails while lockNewSearch is raised, the loop keeps trying until it gets the
		// lock or the flag drops; if the flag drops first, the search goes on without the lock.
		// Without the flag the search goes on without the lock at once.
		if (!lock) {
			if (lockNewSearch) {
				log.warn("Can not get lock to do search. New searcher locked.");
				while (lockNewSearch) {
					Thread.yield();
					lock = indexLock.readLock().tryLock();
					if (lock) break;

					ThreadSleep.sleepCancelable(1);
				}
			} else {
				log.warn("Can not get lock to do search. Do unsafe search.");
			}
		}

		try {
			checkClosed();
			IndexEngine re = this.readEngine;
			IndexEngine we = this.writeEngine;
			// One engine gives one searcher; in split mode searchers from both engines are
			// returned so results include documents not yet merged.
			if (re == we) return new ISharedRef<?>[] { re.getIndexSearcher() };

			// В split-mode возвращаем поисковики обоих движков
			ISharedRef<?> searcher1 = null;
			ISharedRef<?> searcher2 = null;
			try {
				searcher1 = re.getIndexSearcher();
				searcher2 = we.getIndexSearcher();
			} catch (Throwable t) {
				// If the second searcher fails, the first is handed to Close.closeOthers before
				// the error is rethrown.
				Close.closeOthers(t, searcher1);
				throw t;
			}
			return new ISharedRef<?>[] { searcher1, searcher2 };

		} finally {
			// The lock is released only when this call acquired it.
			if (lock) indexLock.readLock().unlock();
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	@Idempotent
	public void open() {
		// Without read mode it only takes the read lock, checks closed and reads the segment
		// count; otherwise it obtains a read-engine searcher, calls get on it and releases it.
		if (!cfg.allowReadMode) {
			getSegmentCount();
			return;
		}

		indexLock.readLock().lock();
		try {
			checkClosed();

			try (ISharedRef<?> ref = readEngine.getIndexSearcher();) {
				ref.get();
			}

		} finally {
			indexLock.readLock().unlock();
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public void removeIndex() {
		String indexPath = getIndexFolders().getIndexFolder();
		String dbName = storage.getIndexFolders().getDbName();
		// Logs to the database logger; this local log shadows the index logger.
		ILightLog log = IFtsLogManager.Instance.get().getDbLogger(dbName).getDbLogger();
		if (!indexLock.writeLock().tryLock(cfg.removeIndexGetLockTimeout)) {
			throw logException(new FtsIndexLockedException(getDbName(), getIndexName(), cfg.removeIndexGetLockTimeout, "RemoveIndex"));
		}

		try {
			log.info("Start remove whole index");
			// close takes the write lock again while it is held here, and closes all engines
			// before the folder is touched.
			close();

			// The index folder is first moved aside under a backup name, retried by the rename
			// repeater; the delete then works on the renamed folder.
			Fs.BackupName dir = getRenameIndexRepeater().runtimeRepeat(() -> "Rename folder '" + Fn.getFolderName(indexPath) + "'",
					attempt -> Fs.backupFolder(indexPath));

			log.info(() -> "Deleting folder: " + dir.fullPath);
			getDeleteIndexRepeater().runtimeRepeat(() -> "Delete folder '" + Fn.getFolderName(dir.fullPath) + "'", attempt -> Fs.deleteFolder(dir.fullPath));
			log.info("Index removed");

		} finally {
			indexLock.writeLock().unlock();
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	@Experimental
	public boolean tryWarmUp(int percent) {
		// Returns false if the lock is not acquired within warmUpGetLockTimeout, or if the engine
		// is missing or the index is closed.
		if (!indexLock.readLock().tryLock(cfg.warmUpGetLockTimeout)) return false;

		try {
			IndexEngine engine = this.readEngine;
			if (engine == null || closed) return false;

			return engine.tryWarmUp(percent);

		} finally {
			indexLock.readLock().unlock();
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	@Override
	public IFtsDocumentCache getDocumentCache() {
		return this.documentCache;
	}

	/* -------------------------------------------------------------------------------------------- */
	public boolean isClosed() {
		return this.closed;
	}

	@Override
	public void close() {
		// The unlocked check makes repeated close cheap; the check under the lock handles a close
		// that is racing this one.
		if (closed) return;

		if (!indexLock.writeLock().tryLock(cfg.closeIndexGetLockTimeout)) {
			throw logException(new FtsIndexLockedException(getDbName(), getIndexName(), cfg.closeIndexGetLockTimeout, "CloseIndex"));
		}

		try {
			if (closed) return;
			// Set before the engines are closed so any code that takes the lock afterwards fails
			// checkClosed.
			closed = true;

			UninterruptedBlock.Instance.execute(() -> {
				String context = "Closing index " + getIndexName();
				// Each of the three engines is passed to closeIndexEngine; writeEngine only when
				// it is a separate object, and a null oldEngine is skipped inside
				// closeIndexEngine.
				Funcs.callAll(() -> closeIndexEngine(readEngine, context), () -> {
					if (writeEngine != readEngine) {
						closeIndexEngine(writeEngine, context);
					}
				}, () -> closeIndexEngine(oldEngine, context));
			});

		} catch (FtsException ex) {
			// A failed close clears the flag so close can be tried again; an error already tagged
			// as logged is not logged a second time.
			closed = false;
			if (LoggedException.has(ex)) throw ex;
			throw logException(ex);
		} catch (Throwable ex) {
			closed = false;
			throw logException(new FtsIndexLockedException("Could not close index '" + getIndexName() + "'", ex));
		} finally {
			indexLock.writeLock().unlock();
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	protected void indexDocumentsByBatches(FtsDocset docset, FtsIndexationReport report, FtsBadDocumentResolver resolver) {
		// try-with-resources closes the batches and through them the source enumeration, whether
		// the loop ends normally or by error.
		FtsDocBatches batches = splitToBatches(docset.docs);
		try (batches) {
			while (true) {
				// Interruption is checked before each batch, so a cancelled thread stops between
				// commits.
				ThreadTools.checkThreadInterruption();

				FtsDocBatch batch;
				try {
					if (!batches.hasMoreElements()) break;

					batch = batches.nextElement();
					// Nulls skipped by the source while the batch was read are added to the
					// report.
					report.skippedCount += batch.skippedCount;
				} catch (Exception ex) {
					report.finish();
					// Failures while reading documents are reported as deserialization errors.
					throw handleIndexationException(new FtsDeserializeException("Load next document batch failed.", ex), report);
				}

				// An empty batch means the source held only nulls until it ran out; if it still
				// claims more elements, the state is logged as invalid and the loop stops anyway.
				if (batch.docs.isEmpty()) {
					if (batches.hasMoreElements()) {
						log.error("Invalid enumeration state in FtsDocBatches.");
					}
					break;
				}

				indexDocumentsBatch(batch, report, resolver);
			}
		}
	}

	/**
	 * Each document's schema is saved persistently before any document of the batch is written; a
	 * save failure ends indexing with FtsIndexationFailedException.
	 */
	protected void indexDocumentsBatch(FtsDocBatch batch, FtsIndexationReport report, FtsBadDocumentResolver resolver) {
		if (batch.docs.isEmpty()) return;

		for (FtsDocument doc : batch.docs) {
			doc.schema = tryPersistentSaveSchema(doc, report);
		}

		try {
			int numDocs = indexDocumentsBatchInternal(batch, resolver);
			countRuntimeChanges.addAndGet(numDocs);

			// Each successful batch counts as one commit and adds to the per-event totals.
			report.indexedCount += numDocs;
			report.commitCount++;
			countDocumentsByEvent(report, batch.event, numDocs);

		} catch (Exception ex) {
			if (batch.docs.size() > 0) {
				// On failure the key of the batch's first document is stored in the report as
				// text.
				report.firstDocument = Maybe.of(batch.docs.get(0), doc -> FtsUniqueKey.of(doc), key -> key.toString());
			}

			report.finish();
			throw handleIndexationException(ex, report);
		}
	}

	/**
	 * New and Update batches are converted and written, retrying rejected documents through the
	 * resolver; Delete batches are deleted by key. Returns how many documents were written or
	 * deleted.
	 */
	protected int indexDocumentsBatchInternal(FtsDocBatch docBatch, FtsBadDocumentResolver resolver) {
		IndexEngine engine = this.writeEngine;
		FtsEvent event = docBatch.event;
		IReadList<FtsDocument> batch = docBatch.docs;

		if (event == FtsEvent.New || event == FtsEvent.Update) {
			int indexedCount = 0;
			// The loop ends when the resolver leaves no documents, when no bad documents remain,
			// or when a retry converts nothing. Example: 10 documents with 2 bad write 8; if the
			// resolver fixes 1, the next round writes it and returns 9.
			for (int nPrevBadDocs = 0; batch.knownSize() > 0;) {
				FtsDocumentToLuceneConverter.ConvertResults docsRes = deps.ftsDocumentConverter.get().convert(batch);
				checkClosed();

				if (docsRes.luceneDocs.size() > 0) {
					if (event == FtsEvent.New) {
						engine.addDocuments(docsRes.luceneDocs);
					} else {
						// on Update documents are replaced by their key queries
						Query[] queries = queryBuilder.makeKeyQueries(batch);
						// Update builds key queries from the current batch, which after a retry is
						// the resolved documents.
						engine.updateDocuments(queries, docsRes.luceneDocs); // delete + add
					}
					indexedCount += docsRes.luceneDocs.size();

				} else if (nPrevBadDocs > 0) {
					break;
				}

				if (docsRes.badDocuments.size() == 0) break;
				ThreadTools.checkThreadInterruption();

				nPrevBadDocs = docsRes.badDocuments.size();
				// resolve bad documents and try again
				batch = resolveBadDocuments(resolver, docsRes.badDocuments);
			}
			return indexedCount;

		} else if (event == FtsEvent.Delete) {
			Query[] queries = queryBuilder.makeKeyQueries(batch);
			checkClosed();
			int nDeleted = engine.deleteDocuments(queries);
			// Returns at least the number of keys: 3 keys with an engine count of 0 returns 3.
			return Math.max(nDeleted, queries.length); // deleted count not calculated well
		} else {
			throw new UnsupportedOperationException("Unsupported event type: " + event);
		}
	}

	/**
	 * Batch limits come from the configuration: maximum documents and maximum text size per
	 * commit.
	 */
	protected FtsDocBatches splitToBatches(IFtsDocEnumeration docs) {
		return new FtsDocBatches(docs, cfg.maxDocsPerCommit, cfg.maxTextSizePerCommit);
	}

	/**
	 * Finishes the report, logs it with the document key, logs the cause only if it is not already
	 * tagged as logged, and throws the wrapped failure tagged as logged.
	 */
	protected IFtsDocSchema tryPersistentSaveSchema(FtsDocument doc, FtsIndexationReport report) throws FtsIndexationFailedException {
		try {
			return tryPersistentSaveSchema(doc.schema);

		} catch (Exception ex) {
			report.finish();
			log.error(() -> "Save schema failed. Doc Id: " + FtsUniqueKey.of(doc) + "\r\n" + " Report: " + report);
			if (!LoggedException.has(ex)) {
				log.error(ex);
			}
			throw LoggedException.set(new FtsIndexationFailedException(report, ex));
		}
	}

	/**
	 * Moves a schema from the adjuster's in-memory set into the persistent set and logs when a new
	 * schema version was created.
	 */
	protected IFtsDocSchema tryPersistentSaveSchema(IFtsDocSchema schema) {
		IFtsIndexSchemas ram = docsetAdjuster.getInMemorySchemas();
		MaybeNew<IFtsDocSchema> saved = tryPersistentSaveSchema(schema, this.schemas, ram);
		if (saved.isNew) {
			IFtsSchemaId id = saved.obj.getId();
			log.info(() -> "New schema version (" + id.getSchemaVersion() + ") was created for index '" + id.getIndexName() + "'.");
		}
		return saved.obj;
	}

	/**
	 * Keeps only documents that the resolver returns without an error, in their original order.
	 */
	protected LineList<FtsDocument> resolveBadDocuments(FtsBadDocumentResolver resolver, LineList<FtsDocument> badDocuments) {
		LineList<FtsDocument> result = new LineList<>();
		for (FtsDocument doc : badDocuments) {
			FtsDocument newDoc = resolver.apply(doc);
			if (newDoc != null && newDoc.getError() == null) {
				result.add(newDoc);
			}
		}
		return result;
	}

	/**
	 * Returns, never throws, so callers write throw handleIndexationException(...). Indexation and
	 * update failures pass through unchanged, as does a closed-index error when no document was
	 * indexed; other errors are mapped to a closed-index error or wrapped with the report.
	 */
	protected RuntimeException handleIndexationException(Exception ex, FtsIndexationReport report) {
		if (!LoggedException.has(ex)) {
			log.error(() -> "Indexing failed. \r\n" + "Report: " + report);
			log.error(ex);
			LoggedException.set(ex);
		}

		if (ex instanceof FtsIndexationFailedException) return (FtsIndexationFailedException) ex;
		if (ex instanceof FtsUpdateIndexFailedException) return (FtsUpdateIndexFailedException) ex;

		// With some documents already indexed, a closed-index error falls through to the checks
		// below and, unless its cause chain shows a closed or interrupted engine, is wrapped with
		// the report so the progress is kept.
		if (ex instanceof FtsIndexClosedException && report.indexedCount == 0) {
			// not indexed any docs
			return (FtsIndexClosedException) ex;
		}

		if (isIndexClosed(ex)) {
			return LoggedException.set(new FtsIndexClosedException(getDbName(), getIndexName(), ex));
		}

		if (isIndexBroken(ex)) {
			onIndexBlocked(ex);
			return LoggedException.set(new FtsIndexClosedException(getDbName(), getIndexName(), ex));
		}

		return LoggedException.set(new FtsIndexationFailedException(report, ex));
	}

	protected <T extends Throwable> T logException(T ex) {
		log.error(ex);
		return LoggedException.set(ex);
	}

	/**
	 * An engine reporting it is closed after this index was closed is an expected shutdown, not a
	 * broken index.
	 */
	protected boolean isIndexClosed(Throwable cause) {
		return closed && cause instanceof AlreadyClosedException;
	}

	protected boolean isIndexBroken(Throwable cause) {
		// the engine was closed while the index itself is not closed
		if (cause instanceof AlreadyClosedException && !closed) return true;

		// An engine closed error in the cause chain, or an interrupted channel, counts as broken
		// whether or not the index is closed.
		if (ErrorTools.hasCauseOfType(cause, AlreadyClosedException.class)) return true;
		if (cause instanceof ClosedByInterruptException) return true;
		if (ErrorTools.hasCauseOfType(cause, ClosedByInterruptException.class)) return true;

		return false;
	}

	/**
	 * Does nothing when no event listener is configured.
	 */
	protected void onIndexBlocked(Throwable cause) {
		if (params.indexEvents != null) {
			params.indexEvents.onIndexBlocked(getIndexName(), cause);
		}
	}

	/**
	 * The closed-index error carries no cause.
	 */
	protected final void checkClosed() {
		if (closed) {
			throw new FtsIndexClosedException(getDbName(), getIndexName(), null);
		}
	}

	@IsFactory
	protected IndexEngine createIndexEngine(ICompoundPath indexFolder) {
		EngineWarnings warnings = new EngineWarnings();
		IndexEngineConfig config = new IndexEngineConfig();
		config.indexingPurpose = params.indexingPurpose;
		return params.indexEngineFactory.createIndexEngine(indexFolder, config, warnings, getBaseLogger());
	}

	/**
	 * Returns null when the light log does not wrap a Java logger.
	 */
	protected Logger getBaseLogger() {
		if (log instanceof IJavaLogger) {
			return ((IJavaLogger) log).getJavaLogger();
		}
		return null;
	}

	@Override
	public int getSegmentCount() {
		indexLock.readLock().lock();
		try {
			checkClosed();
			return this.writeEngine.getSegmentCount();

		} finally {
			indexLock.readLock().unlock();
		}
	}

	/**
	 * Folder rename is tried at most 5 times, with the gaps 50, 100 and 300 between attempts; each
	 * repeat is logged as an error.
	 */
	protected IActionRepeater getRenameIndexRepeater() {
		return ActionRepeater.builder().setMaxAttempts(5).setWaitGaps(50, 100, 300).logOnNextAttempt(log::error).build();
	}

	/**
	 * Folder delete is also limited to 5 attempts but with the longer gaps 200, 400 and 1000.
	 */
	protected IActionRepeater getDeleteIndexRepeater() {
		return ActionRepeater.builder().setMaxAttempts(5).setWaitGaps(200, 400, 1000).logOnNextAttempt(log::error).build();
	}

	@Override
	public String toString() {
		return this.getIndexName();
	}

	/** @GuardedBy indexLock.writeLock() */
	protected void closeIndexEngine(@Nullable IndexEngine engine, String context) throws FtsIndexLockedException {
		if (engine == null) return;
		int openedRefs = engine.openedRefsCount();
		if (openedRefs > 0) {
			log.warn(() -> "Has external references during close operation. OpenedRefs: " + openedRefs + ", Context: " + context);
		}

		try {
			engine.close();
			log.info(() -> "Index closed. Context: '" + context + "', Path: " + engine.getIndexFolderPath());

		} catch (Exception e) {
			log.error(() -> "Failed to close IndexEngine. Context: '" + context + "', Name: " + getIndexName() + ", Path: " + engine.getIndexFolderPath()
					+ ", Details: \r\n" + ErrorTools.makeDetailedText(e));
			throw LoggedException.set(new FtsIndexLockedException("The index closing failed due to locked.", e));
		}
	}

	/**
	 * A null schema throws. The schema is removed from the in-memory set first; one the persistent
	 * set already holds is returned as old. It is new only if registering returns an object that
	 * is neither the given schema nor the match found before registering.
	 */
	public static MaybeNew<IFtsDocSchema> tryPersistentSaveSchema(IFtsDocSchema schema, IFtsIndexSchemas persistentSchemas, IFtsIndexSchemas inMemorySchemas) {
		if (schema == null) throw new NullPointerException();
		inMemorySchemas.removeSchema(schema);

		if (persistentSchemas.contains(schema)) {
			return MaybeNew.asOld(schema);
		}

		IFtsDocSchema matched = persistentSchemas.findMatchingSchema(schema);
		IFtsDocSchema saved = persistentSchemas.registerSchema(schema);
		if (saved == schema || saved == matched) return MaybeNew.asOld(saved);
		return MaybeNew.asNew(saved);
	}

	/**
	 * Any event other than New or Delete, including Update, adds to the updated count.
	 */
	public static void countDocumentsByEvent(FtsIndexationReport report, FtsEvent event, int count) {
		if (event == FtsEvent.New) {
			report.newCount += count;
		} else if (event == FtsEvent.Delete) {
			report.deletedCount += count;
		} else {
			report.updatedCount += count;
		}
	}

	@Stateless
	protected class EngineWarnings implements IndexEngine.WarningEvents {
		@Override
		public boolean onHasPendingDeletions(IndexEngine index, IndexEngine.Where where) {
			Runtime.getRuntime().gc();
			Runtime.getRuntime().runFinalization();
			String msg = "Still has pending deletions.";
			switch (where) {
			case AfterClose:
				ThreadSleep.sleepCancelable(100);
				if (index.tryToDeletePendingFiles(1_500)) {
					msg = null;
				} else {
					msg += " Where: after index close.";
				}
				break;
			case BeforeClose:
				if (index.tryToDeletePendingFiles(5_000)) {
					msg = null;
				} else {
					msg += " Where: before index close.";
				}
				break;
			case BeforeOpen:
				if (index.tryToDeletePendingFiles(20_000)) {
					msg = null;
				} else {
					msg += " Where: before index open.";
				}
				break;
			default:
				break;
			}
			if (msg != null) {
				log.warn(msg);
				return false;
			}
			return true;
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	@FunctionalInterface
	public static interface ConvertBatchResultsResolver extends Function<FtsDocumentToLuceneConverter.ConvertResults, FtsDocumentToLuceneConverter.ConvertResults> {
	}

	/* -------------------------------------------------------------------------------------------- */
	protected final static class FtsDocBatch {
		public final ILineList<FtsDocument> docs;
		public int skippedCount = 0;
		public Map<FtsUniqueKey, Integer> keys;
		public FtsEvent event = FtsEvent.Update;

		public FtsDocBatch(int capacity) {
			this.docs = new LineList<>(capacity);
			this.keys = new HashMap<>(capacity);
		}
	}

	/* -------------------------------------------------------------------------------------------- */
	protected static class FtsDocBatches implements CloseableEnumeration<FtsDocBatch> {
		protected final IFtsDocEnumeration docs;
		protected final int batchSize;
		protected final int maxTextSize;
		protected FtsDocument nextDoc = null;

		public FtsDocBatches(IFtsDocEnumeration docs, int maxBatchSize, int maxTextSize) {
			// Limits below 1 are raised to 1 so every batch holds at least one document.
			this.batchSize = Math.max(1, maxBatchSize);
			this.maxTextSize = Math.max(1, maxTextSize);
			this.docs = Objects.requireNonNull(docs);
		}

		@Override
		public boolean hasMoreElements() {
			return nextDoc != null || docs.hasMoreElements();
		}

		@Override
		public FtsDocBatch nextElement() {
			BoxedInt skippedCount = BoxedInt.of(0);

			long totalTextSize = 0;
			final FtsDocument firstDoc;
			if (nextDoc != null) {
				firstDoc = nextDoc;
				nextDoc = null;

			} else {
				firstDoc = nextNotNull(skippedCount);
			}

			// Only nulls remained, so an empty batch returns the skipped count and ends the
			// caller's loop.
			if (firstDoc == null) {
				FtsDocBatch batch = new FtsDocBatch(0);
				batch.skippedCount = skippedCount.value;
				return batch;
			}
			FtsDocBatch batch = new FtsDocBatch(batchSize);
			batch.event = firstDoc.getEvent();
			batch.keys.put(FtsUniqueKey.of(firstDoc), 0);
			batch.docs.add(firstDoc);

			totalTextSize += firstDoc.calcTextSize();
			// A first document that alone reaches the text limit forms a batch by itself; later
			// documents may push the total past the limit by the size of the last one added.
			if (totalTextSize >= maxTextSize) {
				batch.skippedCount = skippedCount.value;
				return batch; // one doc too long
			}

			for (int i = 1; i < batchSize && totalTextSize < maxTextSize; ++i) {
				FtsDocument curDoc = nextNotNull(skippedCount);
				if (curDoc == null) break;
				if (curDoc.getEvent() != batch.event) {
					nextDoc = curDoc;
					break;
				}

				FtsUniqueKey curKey = FtsUniqueKey.of(curDoc);
				Integer prevIndex = batch.keys.get(curKey);
				if (prevIndex == null) {
					batch.keys.put(curKey, batch.docs.size());
					batch.docs.add(curDoc);
					totalTextSize += curDoc.calcTextSize();
					continue;
				}

				FtsDocument prevDoc = batch.docs.get(prevIndex);
				DocAction action = foundDuplicate(prevDoc, curDoc);
				if (action == DocAction.Skip) {
					++batch.skippedCount;
				} else if (action == DocAction.Split) {
					nextDoc = curDoc;
					break;
				} else if (action == DocAction.Add) {
					batch.keys.put(curKey, batch.docs.size());
					batch.docs.add(curDoc);
					totalTextSize += curDoc.calcTextSize();
				}
			}

			// Adds the null documents read from the source to the duplicates dropped above.
			batch.skippedCount += skippedCount.value;
			return batch;
		}

		/**
		 * Every document in a batch shares the batch event, so prev and cur have the same event:
		 * Delete batches drop duplicates and Update batches split on them. In New batches an equal
		 * document is dropped, one with empty content is merged into the earlier one, and any
		 * other is added after it.
		 */
		protected DocAction foundDuplicate(FtsDocument prev, FtsDocument cur) {
			if (cur.getEvent() == FtsEvent.Delete) return DocAction.Skip;
			if (prev.getEvent() == FtsEvent.New) {

				if (prev.equals(cur)) return DocAction.Skip;
				if (cur.getContent().isEmpty()) {
					fillPrevDocument(prev, cur);
					return DocAction.Skip;
				}
				return DocAction.Add;
			} else {
				return DocAction.Split;
			}
		}

		/**
		 * Fills only what the earlier document lacks: an empty title, empty content, and
		 * attributes whose key it does not have; existing values are kept.
		 */
		protected void fillPrevDocument(FtsDocument prev, FtsDocument cur) {

			if (prev.getTitle().isEmpty()) {
				prev.setTitle(cur.getTitle());
			}
			if (prev.getContent().isEmpty()) {
				for (String s : cur.getContent()) {
					prev.addContent(s);
				}
			}
			cur.getAttrs().forEach((k, attr) -> {
				if (!prev.getAttrs().containsKey(k)) {
					prev.addAttr(attr);
				}
			});
		}

		protected enum DocAction {
			Skip, Split, Add
		}

		@ReturnNull
		protected FtsDocument nextNotNull(BoxedInt skippedCount) {
			for (;;) {
				ThreadTools.checkThreadInterruption();

				if (!docs.hasMoreElements()) return null;

				FtsDocument doc = docs.nextElement();
				if (doc != null) return doc;

				++skippedCount.value;
			}
		}

		@Override
		public void close() {
			docs.close();
		}
	}
}
