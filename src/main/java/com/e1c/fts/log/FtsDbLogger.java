/*
 * Wraps the database's LightLog and, when file logging is enabled, attaches an FTS file handler to
 * its java.util.logging logger on the first getDbLogger call. Closing or removing log files
 * detaches handlers that implement IFtsLogFileHandler and clears the opened flag. As a result, the
 * next getDbLogger attaches a handler again. Index loggers forward to the same underlying logger
 * with the index name prefixed to each message.
 */
package com.e1c.fts.log;

import com.e1c.base.log.ILightLog;
import com.e1c.core.io.Fs;
import com.e1c.core.log.LightLog;
import com.e1c.core.log.LogTools;
import com.e1c.core.text.Str;
import com.e1c.fts.api.log.IFtsDbLogger;
import com.e1c.fts.api.log.IFtsLogFileHandler;
import com.e1c.meta.AutoReopen;
import com.e1c.meta.Nullable;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Логгер FTS Database. Логи записываются как в файл, так и в основной логер. */
@AutoReopen
public class FtsDbLogger implements IFtsDbLogger {

	protected final LightLog dbLog;
	protected final String logFolder;
	public final boolean logsInFiles;

	/**
	 * Volatile so the unsynchronised first check in getDbLogger sees updates made under the lock.
	 */
	protected volatile boolean filesOpened = false;

	/**
	 * Создает логгер для FTS Database. Логи записываются как в файл, так и в основной логер.
	 *
	 * @param dbLog     основной логер.
	 * @param logFolder папка для логов.
	 * @param level     уровень логирования, если {@code null}, то уровень устанавливается из настроек логера.
	 */
	public FtsDbLogger(LightLog dbLog, String logFolder, @Nullable Level level, boolean logsInFiles) {
		this.logFolder = Objects.requireNonNull(logFolder);
		this.dbLog = Objects.requireNonNull(dbLog);
		this.logsInFiles = logsInFiles;
		// The level is set on the shared java logger, so it affects every user of that logger, and
		// file handlers created later copy it.
		if (level != null)
			dbLog.getJavaLogger().setLevel(level);
	}

	@Override public ILightLog getDbLogger() {
		if (logsInFiles && !filesOpened) {
			synchronized (this) {
				// Checked again under the lock so two threads passing the outer check cannot both
				// add a handler.
				if (!filesOpened) {
					addFileHandler();
					filesOpened = true;
					return dbLog;
				}
			}
		}

		return dbLog;
	}

	@Override public synchronized boolean removeAllLogFiles() {
		// Handlers are closed before deleting so the current log file is not held open.
		closeFiles();

		boolean result = false;
		if (Fs.folderExists(logFolder)) {
			// True only when clearFolder reports more than zero; a missing folder also gives
			// false.
			result = Fs.clearFolder(logFolder) > 0;
		}

		return result;
	}

	public String getLogFolder() {
		return logFolder;
	}

	@Override public ILightLog getIndexLogger(String indexName) {
		return new IndexLog(dbLog.getJavaLogger(), indexName);
	}

	@Override public void close() {
		closeFiles();
	}

	protected synchronized void closeFiles() {
		//!a2 cache handlers instead find all each time
		LogTools.closeHandlers(dbLog.getJavaLogger(), h -> h instanceof IFtsLogFileHandler);
		filesOpened = false;
	}

	protected void addFileHandler() {
		if (!logsInFiles)
			return;

		//!a1 move logHandler via constructor
		LogTools.addHandlerIfAbsent(dbLog.getJavaLogger(), FtsFileHandler.class, () -> new FtsFileHandler(logFolder, dbLog));
	}

	/**
	 * LightLog для индекса. Вывод с префиксом индекса.
	 */
	public static class IndexLog extends LightLog {

		public IndexLog(Logger log, String indexName) {
			super(wrapLogger(log, indexName));
		}

		/**
		 * Логер - прозрачная обертка, присоединящая ко всем сообщениям префикс - имя индекса.
		 */
		public static Logger wrapLogger(Logger log, String indexName) {

			Logger wrapper = new Logger(log.getName(), log.getResourceBundleName()) {
				@Override public void log(LogRecord record) {
					// The record's own message is replaced before forwarding, so every handler on
					// the parent logger sees the prefixed text.
					record.setMessage(Str.concat("Index: ", indexName, ". ", record.getMessage()));
					log.log(record);
				}
			};
			// The level is copied once, so later level changes on the parent logger are not
			// reflected in this wrapper.
			wrapper.setLevel(log.getLevel());

			return wrapper;
		}
	}

}
