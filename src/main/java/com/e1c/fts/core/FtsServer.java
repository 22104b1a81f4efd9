/*
 * Keeps a registry of full-text search databases keyed by name. At construction it prunes old
 * empty databases and, if configured, preloads the rest. Afterwards it opens, creates, recreates,
 * closes and removes databases on request, doing every per-name change inside
 * ConcurrentHashMap.compute. A daemon timer runs a maintenance pass every two minutes: the merge
 * manager picks one database for a forced merge, then each loaded database is visited for reindex
 * completion, merging, read-mode toggling, warm-up, constant-score term updates and change-log
 * cleanup. Closing sets the closed flag, stops the timer and waits for a running pass, then
 * retries closing the remaining databases until a timeout.
 */
package com.e1c.fts.core;

import com.e1c.base.BoxedInt;
import com.e1c.base.BoxedValue;
import com.e1c.base.Explicit;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.concurrent.ICancellationChecker;
import com.e1c.base.concurrent.ICancellationHandle;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.funcs.Function;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.Duration;
import com.e1c.core.Close;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadList;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.concurrent.CallableTask;
import com.e1c.core.concurrent.SimpleCancellationHandle;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.concurrent.ThreadTools;
import com.e1c.core.concurrent.UninterruptedBlock;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.exception.LoggedException;
import com.e1c.core.io.Fs;
import com.e1c.core.tests.TestTools;
import com.e1c.core.text.Msg;
import com.e1c.core.text.Str;
import com.e1c.core.time.TimeoutState;
import com.e1c.fts.api.changes.IFtsDbChangeLogEx;
import com.e1c.fts.api.core.ClearDbFlags;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.core.IFtsServer;
import com.e1c.fts.api.core.internal.IFtsDbMergeManager;
import com.e1c.fts.api.core.internal.IFtsDbReindexManager;
import com.e1c.fts.api.core.internal.IFtsDbWarmUp;
import com.e1c.fts.api.core.internal.IFtsIndexProcessing;
import com.e1c.fts.api.core.internal.IFtsReadModeToggle;
import com.e1c.fts.api.core.internal.IFtsServerMergeManager;
import com.e1c.fts.api.core.internal.IFtsServerMonitoring;
import com.e1c.fts.api.core.internal.IFtsTermsWithConstScoreUpdater;
import com.e1c.fts.api.exception.FtsDatabaseClosedException;
import com.e1c.fts.api.exception.FtsDatabaseLockedException;
import com.e1c.fts.api.exception.FtsDbNotFoundException;
import com.e1c.fts.api.exception.FtsException;
import com.e1c.fts.api.exception.FtsFailedToCloseException;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.exception.FtsNotFoundException;
import com.e1c.fts.api.exception.FtsServerClosedException;
import com.e1c.fts.api.model.FtsHighFreqTerms;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.meta.Fast;
import com.e1c.meta.ReturnNull;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

public class FtsServer implements IFtsServer, Closeable {
	/**
	 * Database objects keyed by database name. Creation, recreation, removal and closing of one
	 * name all go through compute, so the map serializes them per key.
	 */
	protected final ConcurrentHashMap<String, IFtsDatabase> databases = new ConcurrentHashMap<>();
	protected final FtsConfigs configs;
	protected final FtsRootDependencies deps;
	protected final IFtsServerMergeManager mergeManager;
	protected final IFtsServerMonitoring monitoring;
	/**
	 * Database picked by the merge manager for the current maintenance pass. It is compared by
	 * identity in isReadyToForceMerge and reset to null when the pass ends.
	 */
	protected volatile IFtsDatabase readyToForceMerge = null;
	protected final ILightLog log;
	/**
	 * Set at the start of closeInternal and reset to false only when closing times out.
	 * checkClosed reads it to reject new work.
	 */
	protected volatile boolean closed = false;

	/**
	 * Daemon timer, so a pending maintenance run does not keep the JVM alive.
	 */
	protected final Timer timer = new Timer("FtsServer main timer", true);
	/**
	 * The single scheduled task instance; closeTimer cancels its handle and waits on it.
	 */
	protected NextCheckStateTask timerTask = new NextCheckStateTask();

	public FtsServer(FtsConfigs configs, FtsRootDependencies deps) {
		this.configs = Objects.requireNonNull(configs);
		this.deps = Objects.requireNonNull(deps);
		log = deps.logManager.getCommonLog();
		mergeManager = deps.depsFactory.createServerMergeManager(this);
		monitoring = deps.depsFactory.createServerMonitoring(configs, deps.logManager);

		// This name list is read before pruning, so the logged count includes empty databases that
		// may be removed just below.
		IReadList<String> dbs = deps.storage.get().getDbNames();
		int initialDbCount = dbs.knownSize();

		if (configs.dbConfig.preloadIndices) {
			log.info(() -> "Search server starts loading data. Db count: " + initialDbCount);
		} else {
			log.info(() -> "Search server will open databases later. Db count: " + initialDbCount);
		}

		// Empty databases untouched for more than two days are pruned first; the name list is
		// reread only when at least one was removed.
		if (removeEmptyDatabases(dbs, Duration.ofDays(2)) > 0) {
			dbs = deps.storage.get().getDbNames();
		}

		for (int i = 0; i < dbs.knownSize(); ++i) {
			String dbName = dbs.get(i);
			IFtsDatabase database = null;

			// Without preloading, databases are only logged here; getOrOpenDatabase opens them
			// later on first use.
			if (!configs.dbConfig.preloadIndices) {
				log.info(() -> "Found db: " + dbName);
				continue;
			}

			try {
				IFtsDbFilesInfo info = deps.storage.get().getDbFilesInfo(dbName);
				database = deps.dbFactory.get().createFtsDatabase(info);
				database.preloadIndices();
			} catch (FtsDbNotFoundException ex) {
				continue;
			} catch (Exception ex) {
				// The partly created database, if any, is closed and not registered, and loading
				// continues with the next name.
				log.error("Failed to load db '" + dbName + "'", ex);

				try {
					Close.closeOne(database);
				} catch (Exception e) {
					log.error("Failed to close db '" + dbName + "'", e);
				}
				continue;
			}

			databases.put(dbName, database);

			// Effectively final copy of the loop variable, needed by the lambda below.
			IFtsDatabase db = database;
			log.info(() -> "Db loaded: " + db.getDbName() + ", folder: " + db.getDbFoldersInfo().getDbFolder()
				+ ", Indices count: " + db.getIndexNames().knownSize());
		}

		// 1000 * 60 * 2 = 120000 ms, used both as the delay before the first run and as the
		// period.
		long taskDelay = 1000 * 60 * 2; // 2 min

		timer.schedule(timerTask, taskDelay, taskDelay);
	}

	/**
	 * Returns how many databases were removed. A database counts as empty when it has neither
	 * indices nor dictionaries, and as old when its folder was last modified more than maxAge ago.
	 * Example: with three empty databases all older than two days, the last one in the list is
	 * kept, two are removed and 2 is returned. With a single old empty database, it is kept and 0
	 * is returned.
	 */
	protected int removeEmptyDatabases(IReadList<String> dbNames, Duration maxAge) {
		List<IFtsDbFilesInfo> empty = new ArrayList<>();

		dbNames.forAll(dbName -> {
			IFtsDbFilesInfo info = deps.storage.get().getDbFilesInfo(dbName);

			if (!info.hasIndices() && !info.hasDictionaries()) {
				empty.add(info);
			}
		});

		if (empty.isEmpty()) {
			return 0;
		}

		log.info("Found empty databases. Count: " + empty.size());
		List<IFtsDbFilesInfo> old = new ArrayList<>();

		for (IFtsDbFilesInfo db: empty) {
			String path = db.getDbFolders().getDbFolder();

			long modified = Fs.getLastModified(path);
			long age = System.currentTimeMillis() - modified;

			if (age > maxAge.toMillis()) {
				old.add(db);
			}
		}

		if (old.isEmpty()) {
			return 0;
		}

		if (old.size() == empty.size()) {
			// When every empty database is old, the last one in the list is spared so that one
			// empty database survives.
			old.remove(old.size() - 1); // Keep at least one empty db
		}

		if (old.isEmpty()) {
			return 0;
		}

		for (IFtsDbFilesInfo db: old) {
			// Each removal runs through the empty-database repeater: up to 5 attempts, with each
			// failed attempt logged.
			getRepeaterForRemoveEmptyDb().runtimeRepeat(() -> "Remove empty db",
				attempt -> deps.storage.get().removeEmptyDatabase(db.getDbName()));
			log.info("Empty db removed: " + db.getDbName());
		}

		return old.size();
	}

	public IReadList<String> getDbNames() {
        return deps.storage.get().getDbNames();
	}

	@Override
	public IFtsDatabase getOrOpenDatabase(String dbName)
		throws FtsDbNotFoundException {
		// The lookup runs inside compute, so checkClosed and the replacement of a closed entry
		// happen under the map's per-key lock. A new database is only created here, not preloaded.
		// If storage throws FtsDbNotFoundException, compute rethrows it and the map is left
		// unchanged.
		return databases.compute(dbName, (name, db) -> {
			checkClosed();

			if (db != null && !db.isClosed()) {
				return db;
			}

			IFtsDbFilesInfo dbStruct = deps.storage.get().getDbFilesInfo(name);
			return deps.dbFactory.get().createFtsDatabase(dbStruct);
		});
	}

	@Override
	public boolean isDbRegistered(String dbName) {
		// A cached entry counts as registered even if it is closed. Otherwise the database is
		// registered only when its info file exists on disk.
		IFtsDatabase db = databases.get(dbName);

		if (db != null) {
			return true;
		}

		try {
			IFtsDbFilesInfo dbInfo = deps.storage.get().getDbFilesInfo(dbName);
			return Fs.fileExists(dbInfo.getDbInfoFilePath());
		} catch (FtsDbNotFoundException ex) {
			return false;
		}
	}

	@Override
	public FtsDbParams getDbParams(String dbName)
		throws FtsDbNotFoundException {
		// A cached database answers directly; otherwise the parameters are parsed from the
		// database info file.
		IFtsDatabase db = databases.get(dbName);

		if (db != null) {
			return db.getDbParams();
		}

		IFtsDbFilesInfo dbInfo = deps.storage.get().getDbFilesInfo(dbName);

		if (!Fs.fileExists(dbInfo.getDbInfoFilePath())) {
			throw new FtsDbNotFoundException(dbName);
		}

        try (InputStream is = new FileInputStream(dbInfo.getDbInfoFilePath())) {
        	return deps.ftsReaders.get().getDbParamsReader().readDbParams(is);
        } catch (FileNotFoundException ex) {
			throw new FtsDbNotFoundException(dbName);
        } catch (IOException ex) {
			// Other read failures are rethrown unchecked.
			throw UncheckedError.wrapError(ex);
        }
	}

	@Override
	public ILineList<IFtsDatabase> getAllDatabases() {
		// Snapshot of the current values. ConcurrentHashMap iteration is weakly consistent, so
		// databases added or removed meanwhile may or may not appear.
		LineList<IFtsDatabase> list = new LineList<>(databases.size());
		databases.forEach((k, v) -> list.add(v));
		return list;
	}

	/**
	 * Null results from the selector are skipped. An exception from the selector is rethrown
	 * unchecked and stops the iteration, so no partial list is returned.
	 */
	public <TOut> ILineList<TOut> getSelection(Function<IFtsDatabase, TOut> selector) {
		LineList<TOut> list = new LineList<>(databases.size());
		databases.forEach((k, v) -> {
			try {
				TOut data = selector.apply(v);
				if (data != null) {
					list.add(data);
				}
			} catch (Exception e) {
				throw UncheckedError.wrapError(e);
			}
		});
		return list;
	}

	@Override
	public MaybeNew<IFtsDatabase> getOrCreateDatabase(
		String customDbPath,
		FtsDbInitParams initParams)
		throws FtsFreeSpaceNotEnoughException {
		// An existing entry is kept if its database is busy indexing for more than three minutes
		// or is not empty. An empty entry is recreated under its write lock, or without the lock
		// if it was closed meanwhile. When there is no entry, or the old one ended closed and
		// unreplaced, a new database is built from storage, using customDbPath when it is not
		// empty.
		checkClosed();

		FtsDbInitParams params = checkDbInitParams(initParams);
		// Holder used to carry isNew out of the compute lambda; obj is filled from compute's
		// return value.
		MaybeNew<IFtsDatabase> result = new MaybeNew<>(null, false);

		result.obj = databases.compute(params.dbName, (id, oldDb) -> {
			if (oldDb != null) {
				// 1000 * 60 * 3 = 180000 ms wait for running index processing before recreation is
				// considered.
				if (!waitForCompletionProcessing(oldDb, 1000 * 60 * 3)) {
					// Indexer is working for too long. We will not try to recreate database, because it is busy 
					return oldDb; 
				}

				try {
					if (!oldDb.isEmpty()) {
						// <=== This is normal sequence. In new thread the database has already been registered
						// while in another thread registration continues.
						return oldDb;
					}
				} catch (FtsDatabaseClosedException ex) {
					// Not an error. Will try to recreate database.
				}

				MaybeNew<IFtsDatabase> newDb = null;

				try {
					BoxedValue<MaybeNew<IFtsDatabase>> newObj = BoxedValue.of(null);

					oldDb.writeLock(lockedDb -> {
						// Emptiness is checked again under the write lock, because another thread
						// may have filled the database after the unlocked check.
						if (lockedDb.isEmpty()) {
							newObj.value = recreateDatabase(params, lockedDb);
						}
					});

					// Stays null when the locked database was no longer empty, so no recreation
					// happened.
					newDb = newObj.value;
				} catch (FtsDatabaseClosedException ex) {
					// Not an error. The database has been closed just now. We wil try to recreate database again.
					newDb = recreateDatabase(params, oldDb);
				}

				if (newDb != null) {
					result.isNew = newDb.isNew;
					return newDb.obj;
				} else if (!oldDb.isClosed()) {
					// This is normal sequence. Someone has recreated database.
					return oldDb;
				}

				// Не нормальное развитие событий. БД закрыта, а новая не зарегистрирована.

				log.error(() -> "The database has been closed before to check on recreate. Db: " + oldDb.getDbName());
			}

			// Reached when there was no entry, or after the logged case above where the old
			// database closed without a replacement.
			MaybeNew<IFtsDbFilesInfo> dbInfo;

			if (Str.isNotEmpty(customDbPath)) {
				dbInfo = deps.storage.get().createDbFilesInfo(customDbPath, params);
			} else {
				dbInfo = deps.storage.get().createDbFilesInfo(params);
			} 

			result.isNew = dbInfo.isNew;
			IFtsDatabase newDbObject = deps.dbFactory.get().createFtsDatabase(dbInfo.obj);

			// A database that already existed in storage but reports itself empty is recreated,
			// and isNew takes the recreation's flag.
			if (newDbObject.isEmpty() && !dbInfo.isNew) {
				MaybeNew<IFtsDatabase> newDb = recreateDatabase(params, newDbObject);
				newDbObject = newDb.obj;
				result.isNew = newDb.isNew;
			}

			return newDbObject;
		});

		if (result.isNew) {
			log.info(() -> "New database '" + params.dbName + "' registered. Folder: "
				+ result.obj.getDbFoldersInfo().getDbFolder());
		} else {
			log.warn(() -> "This database '" + params.dbName + "' has been already registered. Folder: "
				+ result.obj.getDbFoldersInfo().getDbFolder());
		}

		return result;
	}

	@Override
	public MaybeNew<IFtsDatabase> getOrCreateDatabase(FtsDbInitParams initParams)
		throws FtsFreeSpaceNotEnoughException {
		return getOrCreateDatabase(null, initParams);
	}

	/**
	 * Returns true when the database has no index-processing service, so such databases are never
	 * treated as busy.
	 */
	protected boolean waitForCompletionProcessing(IFtsDatabase db, int timeoutMillis) {
		IFtsIndexProcessing processing = db.findService(IFtsIndexProcessing.class);

		if (processing != null) {
			return processing.waitForCompletionProcessing(timeoutMillis);
		}

		return true;
	}

	/**
	 * Closing the given database, checking that storage holds no indices for the name, and
	 * removing its log files are retried together up to 5 times; finding indices fails the attempt
	 * with FtsException. The database passed in is closed and replaced, never reused.
	 */
	protected MaybeNew<IFtsDatabase> recreateDatabase(FtsDbInitParams params, IFtsDatabase emptyDb) {
		getRepeaterForClearAndCloseDb().runtimeRepeat(() -> "Close empty db", attempt -> {
			closeDbInternal(emptyDb, attempt);

			try {
				// A database missing from storage counts as having no indices.
				if (deps.storage.get().getDbFilesInfo(params.dbName).hasIndices()) {
					throw new FtsException("The database is not empty. Db: " + params.dbName);
				}
			} catch (FtsDbNotFoundException e) {
				// Everything is fine
			}

			removeAllLogFilesInternal(emptyDb.getDbName());
			return true;
		});

		MaybeNew<IFtsDbFilesInfo> dbInfo = deps.storage.get().createDbFilesInfo(params);
		return MaybeNew.of(deps.dbFactory.get().createFtsDatabase(dbInfo.obj), dbInfo.isNew);
	}

	protected void closeDbInternal(IFtsDatabase db, int attempt) {
		try {
			// Close time is measured for the log line; the attempt number appears only from the
			// second attempt on.
			Duration t = TestTools.calcExecution(db::close);

			log.info(() -> "Db closed." + ((attempt > 1) ? (" Attempt: " + attempt + ",") : "") 
				+ " Db: '" + db.getDbName() + "', duration: " + t);
		} catch (RuntimeException ex) {
			log.error("Failed to close db. Db: " + db.getDbName(), ex);
			// The failure is logged here and rethrown through LoggedException.set, so the
			// repeaters see the attempt fail.
			throw LoggedException.set(ex);
		}
	}

	protected void removeAllLogFilesInternal(String dbName) {
		// Failures are only logged, so a recreation still goes on when log files cannot be
		// removed.
		try {
			if (deps.logManager.removeAllLogFiles(dbName)) {
				log.info("All log files has been removed for database. Db: " + dbName);
			}
		} catch (Exception ex) {
			log.error(() -> "Can not remove db log files. Error: " + ErrorTools.makeShortText(ex));
		}
	}

	protected FtsDbInitParams checkDbInitParams(FtsDbInitParams params) {
		// A null or empty name is rejected with IllegalArgumentException before any map access.
		if (Str.isEmpty(params.dbName)) {
			throw new IllegalArgumentException("The argument 'dbName' can not be null or empty.");
		}

		if (configs.onlyFromConfig.FtsIndexConfig_defaultLanguage && params.locale != null) {
			log.warn(Msg.make("Parameter FtsDbInitParams.locale({0}) has been ignored for database '{1}'.",
				params.locale.toString(), params.dbName));
			// When the configuration forces the default language, a clone with a null locale is
			// returned, leaving the caller's object unchanged.
			params = params.clone();
			params.locale = null;
		}

		return params;
	}

	@Override
	public void removeDb(String dbName) {
		checkClosed();

		// An entry that is not loaded has its folder deleted directly, with up to 30 attempts. A
		// loaded database is cleared with all logs removed, closed, and its folder deleted with up
		// to 5 attempts. Returning null drops the map entry; a rethrown failure makes compute
		// leave the entry as it was.
		databases.compute(dbName, (k, db) -> {
			if (db == null) {
				try {
					IFtsDbFilesInfo info = deps.storage.get().getDbFilesInfo(k);
					String dbFolder = info.getDbFolders().getDbFolder();

					if (!Fs.folderExists(dbFolder)) {
						log.warn(() -> "Db not found: " + k);
						// A missing folder is only logged; the call does not fail.
						return null;
					}

					getRepeaterForRemoveDb().runtimeRepeat(() -> "Remove db: " + k,
						attempt -> Fs.deleteFolderIfExists(dbFolder));

					log.info(() -> "Db removed: " + k);
					return null;
				} catch (FtsDbNotFoundException ex) {
					log.warn(() -> "Db not found: " + k);
					return null;
				} catch (Throwable t) {
					log.error("Failed to remove db: " + k, t);
					throw t;
				}
			}

			IFtsDatabaseAdmin admin;

			// The admin interface comes from the database itself when it implements it, otherwise
			// from its service lookup.
			if (db instanceof IFtsDatabaseAdmin) {
				admin = (IFtsDatabaseAdmin) db;
			} else {
				admin = db.getService(IFtsDatabaseAdmin.class);
			}

			try {
				admin.clearDb(ClearDbFlags.RemoveAllLogs);
				// The folder path is read before close, then deleted afterwards.
				String dbFolder = db.getDbFoldersInfo().getDbFolder();
				db.close();

				getRepeaterForRemoveEmptyDb().runtimeRepeat(() -> "Remove empty db: " + k,
					attempt -> Fs.deleteFolderIfExists(dbFolder));

				log.info(() -> "Db removed: " + k);
				return null;
			} catch (Throwable t) {
				log.error("Failed to remove db: " + k, t);
				throw t;
			}
		});
	}

	@Override
	public boolean closeDb(String dbName) {
		checkClosed();
		BoxedInt ok = BoxedInt.of(0);

		// computeIfPresent runs only for a loaded name, so an unknown name returns false without
		// touching storage. If close throws, the entry stays and the exception propagates.
		databases.computeIfPresent(dbName, (k, v) -> {
			v.close();
			deps.storage.get().forgetCustomDb(dbName);
			ok.value = 1;
			return null;
		});

		return ok.value == 1;
	}

	@ReturnNull
	@Fast(20)
	public <T> T findService(Class<?> serviceType) {
		// Only the monitoring service is offered; the class is matched by identity, so subclasses
		// or other types yield null.
		if (serviceType == IFtsServerMonitoring.class) {
			return (T) monitoring;
		}
		return null;
	}

	public <T> T getService(Class<?> serviceType) {
		T s = findService(serviceType);

		if (s == null) {
			// Turns a null from findService into FtsNotFoundException that names the requested
			// type.
			throw new FtsNotFoundException(String.format("The service '%s' is not found or supported.",
				serviceType.getSimpleName()));
		}

		return s;
	}

	protected IActionRepeater getRepeaterForRemoveDb() {
		// Up to 30 attempts with waits of 200, 400, 1000 and 2000 ms; each failed attempt is
		// logged as an error.
		return ActionRepeater.builder()
			.setMaxAttempts(30)
			.setWaitGaps(200, 400, 1000, 1000 * 2)
			.logOnNextAttempt(log::error)
			.build();
	}

	protected IActionRepeater getRepeaterForRemoveEmptyDb() {
		// Up to 5 attempts with waits of 500, 1000, 2000 and 3000 ms.
		return ActionRepeater.builder()
			.setMaxAttempts(5)
			.setWaitGaps(500, 1000, 1000 * 2, 1000 * 3)
			.logOnNextAttempt(log::error)
			.build();
	}

	protected IActionRepeater getRepeaterForClearAndCloseDb() {
		// Up to 5 attempts; 1000 * 3 / 2 gives a last gap of 1500 ms after 500, 500 and 1000.
		return ActionRepeater.builder()
			.setMaxAttempts(5)
			.setWaitGaps(500, 500, 1000 * 1, 1000 * 3 / 2)
			.logOnNextAttempt(log::error)
			.build();
	}

	/**
	 * Runs on the timer thread. When the server is closed, the pass stops the timer itself. A pass
	 * that removes old server log files does only that, so database maintenance waits for the next
	 * run two minutes later.
	 */
	protected void onNextCheckState() {
		if (closed) {
			// This pass is the one closeTimer would wait for, so it is marked finished first.
			timerTask.taskStarted = false;
			closeTimer();
			return;
		}

		monitoring.logParams();

		long currentTime = System.currentTimeMillis();

		if (deps.logManager.itIsTimeToRemoveOldLogFiles()) {
			deps.logManager.removeOldLogFiles();
			return;
		}

		final ICancellationChecker cancel = ThreadTools.getCancellationChecker();

		try {
			// The preferred database is chosen once per pass from the current time and cleared in
			// finally, so a later pass never sees a stale choice.
			setReadyToForceMerge(mergeManager.findPreferredDb(currentTime));

			databases.forEach((name, db) -> {
				// Throws CancellationException once closeTimer cancels the handle, ending the pass
				// between databases.
				cancel.check();
				onNextCheckState(db, cancel);
			});
		} finally {
			setReadyToForceMerge(null);
		}
	}

	/* WARNING

	Here can raise exceptions: CancellationException, FtsDatabaseLockedException, FtsDatabaseClosedException
	These exceptions are normal.

	*/
	protected void onNextCheckState(IFtsDatabase db, final ICancellationChecker cancel) {
		// Each stage below may throw CancellationException, FtsDatabaseLockedException or
		// FtsDatabaseClosedException; these are swallowed, other exceptions are logged, and the
		// caller's loop goes on with the next database.
		try {
			// Databases not yet loaded are skipped, so maintenance never forces a load.
			if (db.isNotLoaded()) {
				return;
			}

			IReadList<String> alreadyInMerge = ReadList.empty();
			IFtsDbReindexManager reindexManager = db.findService(IFtsDbReindexManager.class);

			if (reindexManager != null) {
				// Indices still finishing a reindex are returned here and excluded from the forced
				// merge below.
				alreadyInMerge = reindexManager.tryFinishReindexing();
			}

			if (isReadyToForceMerge(db)) {
				IFtsDbMergeManager mergeManager = db.findService(IFtsDbMergeManager.class);

				if (mergeManager != null) {
					boolean started = false;

					if (alreadyInMerge.isEmpty()) {
						started = mergeManager.forceMerge(Explicit.No);
					} else {
						FtsIndexFilter filter = FtsIndexFilter.exclude(alreadyInMerge);
						started = mergeManager.forceMerge(Explicit.No, db.getIndexNames(filter));
					}

					// Once a forced merge has started, the rest of this database's maintenance
					// waits for a later pass.
					if (started) {
						log.info(() -> "Implicit forceMerge started. Db: " + db.getDbName());
						return;
					}
				}
			}

			IFtsReadModeToggle readModeToggle = db.findService(IFtsReadModeToggle.class);

			if (readModeToggle != null) {
				readModeToggle.tryToggleToReadMode(cancel);
			}

			IFtsDbWarmUp warmUp = db.findService(IFtsDbWarmUp.class);

			if (warmUp != null) {
				warmUp.tryWarmUp(cancel);
			}

			tryToUpdateTermsWithConstScore(db);

			// === old log files
			int nRemovedFiles = db.useChangeLog((IFtsDbChangeLogEx changeLog) -> {
				if (changeLog.itIsTimeToRemoveOldLogFiles()) {
					return changeLog.removeOldLogFiles();
				}
				return 0;
			});

			if (nRemovedFiles > 0) {
				log.info(() -> "Old change log files cleaned. Count: " + nRemovedFiles + ", Db: " + db.getDbName());
			}
		} catch (CancellationException | FtsDatabaseLockedException | FtsDatabaseClosedException ex) {
			// Not an error. It is possible to have such exceptions
		} catch (Exception ex) {
			log.error("Function onNextCheckState() failed. Db: " + db.getDbName(), ex);
		}
	}

	/**
	 * Returns true when an update task was submitted to the task executor; the update itself runs
	 * asynchronously.
	 */
	protected boolean tryToUpdateTermsWithConstScore(IFtsDatabase db) {
		IFtsTermsWithConstScoreUpdater updater = db.findService(IFtsTermsWithConstScoreUpdater.class);

		if (updater == null) {
			return false;
		}

		if (!updater.isTimeToUpdate()) {
			return false;
		}

		deps.taskExecutor.get().submit(new FtsTermsWithConstScoreUpdaterTask(db));
		return true;
	}

	protected void setReadyToForceMerge(IFtsDatabase db) {
		readyToForceMerge = db;
	}

	/**
	 * Identity comparison with the pass's chosen database; outside a pass the field is null.
	 */
	protected boolean isReadyToForceMerge(IFtsDatabase db) {
		return readyToForceMerge == db;
	}

	@Override
	public void close() {
		// Unlocked fast path; the synchronized closeInternal checks the flag again.
		if (closed) {
			return;
		}

		// throws FtsFailedToCloseException
		UninterruptedBlock.Instance.execute(this::closeInternal);
	}

	/**
	 * Each database is closed inside compute for its name, so the close does not interleave with
	 * other per-name operations. A failed close keeps the entry for the next attempt. Returns how
	 * many databases were closed.
	 */
	protected int closeDatabases(List<String> dbNames, int attempt) {
		BoxedInt count = BoxedInt.of(0);

		for (String dbName : dbNames) {
			databases.compute(dbName, (k, v) -> {
				if (v != null) {
					try {
						closeDbInternal(v, attempt);
						++count.value;
						return null;
					} catch (Throwable e) {
						return v; // === Failed to close. Leave db as is
					}
				}
				return null;
			});
		}

		return count.value;
	}

	/**
	 * The overall deadline is the configured close timeout plus a third of it; a 30000 ms timeout
	 * gives 40000 ms. Sleeps between rounds grow as 100 + 200 * attempt: 300, 500, 700 ms and so
	 * on. On timeout, closed goes back to false before FtsFailedToCloseException is thrown.
	 */
	protected synchronized void closeInternal() {
		if (closed) {
			return;
		}

		closed = true;

		// The timer is stopped, and any running pass waited for, before databases are closed, so
		// maintenance does not touch databases being closed.
		closeTimer();

		log.info(() -> Str.concat("Start closing all databases", ". Db count: ", databases.size()));

		long dbCloseTimeout = configs.dbConfig.closeTimeout.toMillis();
		TimeoutState timeout = new TimeoutState(dbCloseTimeout + dbCloseTimeout / 3);
		List<String> dbNames = new ArrayList<>(databases.keySet());
		int attempt = 1;

		while (!dbNames.isEmpty()) {
			closeDatabases(dbNames, attempt);
			dbNames.clear();

			if (databases.size() > 0) {
				dbNames.addAll(databases.keySet());

				log.error(() -> "Not all databases are closed. Unclosed db: " + String.join(", ", dbNames));

				if (timeout.refresh().isTimeout()) {
					closed = false;
					throw new FtsFailedToCloseException("Failed to close 'FtsServer' after many attempts to do it.");
				}

				ThreadSleep.sleepSilent(100 + 200 * attempt);
				log.info("Going to next attempt to close databases.");
			}

			++attempt;
		}

		// Refreshed once more so elapsed covers the whole close.
		timeout.refresh();

		log.info(() -> "All databases closed. Duration: " + Duration.ofMillis(timeout.elapsed()));
	}

	protected void closeTimer() {
		// Cancelling the handle makes a running pass stop at its next cancellation check; purge
		// and cancel drop future runs, then waitForCompleted polls every 10 ms until the running
		// pass finishes.
		timerTask.cancellationHandle.cancel();
		timer.purge();
		timer.cancel();
		timerTask.waitForCompleted();
	}

	protected final void checkClosed() {
		if (closed) {
			throw new FtsServerClosedException();
		}
	}

	/**
	 * run checks cancellation and sets taskStarted inside the task's monitor. waitForCompleted
	 * holds the same monitor while polling, so a run cannot begin during the wait, and one that
	 * begins afterwards sees the cancel and returns.
	 */
	protected class NextCheckStateTask extends TimerTask {
		protected volatile boolean taskStarted = false;
		protected ICancellationHandle cancellationHandle = new SimpleCancellationHandle();

		@Override
		public void run() {
			synchronized (this) {
				if (this.cancellationHandle.isCancelRequested()) {
					return;
				}
				taskStarted = true;
			}
			try {
				// Installs the handle as the thread's cancellation handle for this pass, which
				// ThreadTools.getCancellationChecker returns in onNextCheckState; finally clears
				// it.
				ThreadTools.setCancellationHandle(this.cancellationHandle);
				onNextCheckState();
			} finally {
				this.taskStarted = false;
				ThreadTools.setCancellationHandle(null);
			}

		}

		public ICancellationHandle cancellationHandle() {
			return this.cancellationHandle;
		}

		public void waitForCompleted() {
			synchronized (this) {
				// The loop ends when taskStarted is cleared or sleepSilent returns false.
				while (this.taskStarted && ThreadSleep.sleepSilent(10)) {
				}
			}
		}
	}

	/**
	 * Executor task that refreshes constant-score term statistics for one database and logs the
	 * report to that database's logger.
	 */
	protected static class FtsTermsWithConstScoreUpdaterTask extends CallableTask<FtsHighFreqTerms> {
		protected IFtsDatabase db;

		public FtsTermsWithConstScoreUpdaterTask(IFtsDatabase db) {
			super("FtsTermsWithConstScoreUpdater");
			this.db = Objects.requireNonNull(db);
		}

		@Override
		public FtsHighFreqTerms task() {
			// getService throws if the updater service is no longer provided by the database.
			IFtsTermsWithConstScoreUpdater updater = db.getService(IFtsTermsWithConstScoreUpdater.class);
			FtsHighFreqTerms report = updater.updateTermStatistics();

			db.getLogger().info(() -> "Terms with const score updated. Db: " + db.getDbName()
				+ ", termCount: " + report.terms.length + ", terms: {" + Str.join(", ", report.terms) + "}");
			return report;
		}

		/**
		 * Logs a failure to the database's own logger rather than the server log.
		 */
		protected void viewException(Throwable ex) {
			db.getLogger().error(ex);
		}
	}
}
