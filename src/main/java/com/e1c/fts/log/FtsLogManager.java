/*
 * Hands out java.util.logging-backed loggers for full-text search: one shared common log and one
 * cached logger per database name. It also deletes their log files. Loggers are created lazily on
 * first request and then reused; the per-database map and the volatile common log are the state
 * shared across threads. The caller drives cleanup: itIsTimeToRemoveOldLogFiles says when,
 * removeOldLogFiles deletes files in an age window through handlers that support removal, and
 * removeAllLogFiles drops one database's logger and files. After close, requests for the common
 * log or a database logger throw.
 */
package com.e1c.fts.log;

import com.e1c.base.BoxedInt;
import com.e1c.base.funcs.Predicate;
import com.e1c.base.log.ILightLog;
import com.e1c.base.log.IRemoveLogFiles;
import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;
import com.e1c.core.app.App;
import com.e1c.core.io.Fs;
import com.e1c.core.log.LightLog;
import com.e1c.core.log.LogTools;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.exception.FtsDbNotFoundException;
import com.e1c.fts.api.exception.FtsObjectClosedException;
import com.e1c.fts.api.log.IFtsDbLogger;
import com.e1c.fts.api.log.IFtsLogFileHandler;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsStorage;
import com.e1c.fts.log.FtsLogManagerConfig.ConsoleMode;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

@Threadsafe
public class FtsLogManager implements IFtsLogManager
{
	/**
	 * Shared static log behind getCommonLog; it is cast to LightLog there, so it must stay a
	 * LightLog.
	 */
	public static final ILightLog FtsLog = new LightLog( LogTools.getLogger( "Fts" ) );

	protected static class FtsLogger
	{
		public final String logFolder;
		public final LightLog log;

		public FtsLogger( String logFolder, LightLog log )
		{
			this.logFolder = logFolder;
			this.log = log;
		}
	}

	/**
	 * Cached entry per database, adding the database logger that owns index loggers and
	 * per-database file removal.
	 */
	protected static class DbLogger extends FtsLogger
	{
		public final IFtsDbLogger dbLog;

		public DbLogger( String logFolder, LightLog log, IFtsDbLogger dbLog )
		{
			super( logFolder, log );
			this.dbLog = dbLog;
		}
	}

	/**
	 * Keyed by database name; getDbLogger creates entries and only removeAllLogFiles removes them.
	 */
	protected final ConcurrentMap< String, DbLogger > logs = new ConcurrentHashMap<>();
	protected final FtsLogManagerConfig cfg;
	protected final Supplier< IFtsStorage > ftsStorage;
	protected volatile FtsLogger commonLog = null;
	protected volatile boolean closed = false;
	protected volatile IDateTime removeLogsLastTime = DateTime.now().plusHours( -47 ); // При создании через 1 час вызовем очистку старых логов
	protected final Duration idleTimeToCheckOldLogs = Duration.ofHours( 48 ); // Через сколько времени проверить файлы для удаления

	// Удаляем логи, которые старше, чем...
	protected final Duration oldLogFileMinAge = Duration.ofDays( 7 );
	
	public FtsLogManager( FtsLogManagerConfig cfg, Supplier< IFtsStorage > ftsStorage )
	{
		this.cfg = Objects.requireNonNull( cfg );
		this.ftsStorage = Objects.requireNonNull( ftsStorage );
		// Console handlers are closed through LogTools unless the configured mode has every bit of
		// All.
		if( false == cfg.consoleMode.hasAll( ConsoleMode.All ) )
			LogTools.closeConsoleHandlers();
		Instance.set( this );
	}

	@Override
	public ILightLog getCommonLog()
	{
		ensureOpen();
		// Double-checked locking: the volatile read avoids the lock once the log is built, and the
		// second check under the lock keeps two threads from both attaching file handlers.
		if( commonLog != null )
			return commonLog.log;
		synchronized( this )
		{
			if( commonLog != null )
				return commonLog.log;

			String logFolder = cfg.logFolder;
			if( logFolder == null )
				logFolder = App.settings().getLogsFolder();

			FtsLogger box = new FtsLogger( logFolder, (LightLog)FtsLog );

			// When levelEnabled is false, the level of the shared java logger is left as it is.
			if( cfg.levelEnabled )
				getBaseLogger( box.log ).setLevel( cfg.level );

			if( cfg.logsInFiles )
				addFileHandler( box );

			commonLog = box;
			return commonLog.log;
		}
	}

	@Override
	public boolean removeAllLogFiles( String dbName )
	{
		BoxedInt result = BoxedInt.of( 0 );
		// The lambda returns null on both paths, so the entry for dbName is always removed, and
		// compute serialises this with getDbLogger for the same name; BoxedInt carries the result
		// out of the lambda.
		logs.compute( dbName, ( key, dbLogger ) ->
		{
			if( dbLogger != null )
			{
				if( dbLogger.dbLog.removeAllLogFiles() )
					result.value = 1;
				return null;
			}

			// Если нет записи кэше - попытаемся удалить файлы напрямую
			try
			{
				// With no cached logger, the folder is looked up in storage and cleared; the
				// method returns true only if clearFolder removed something.
				String logFolder = getLogFolder( key );
				if( logFolder != null && Fs.folderExists( logFolder ) )
				if( Fs.clearFolder( logFolder ) > 0 )
					result.value = 1;
			}
			catch( FtsDbNotFoundException ignore )
			{
				// Если не удалось получить доступ к БД - скорее всего файлов нет ;)
			}
			return null;
		} );
		return result.value == 1;
	}

	@Override
	public IFtsDbLogger getDbLogger( String dbName )
	{
		ensureOpen();
		// Built once per name; level stays null when levelEnabled is false, and logsInFiles is
		// passed to FtsDbLogger rather than a file handler being added here.
		DbLogger result = logs.computeIfAbsent( dbName, name ->
		{
			Level level = null;
			if( cfg.levelEnabled )
				level = cfg.level;

			String logFolder = getLogFolder( name );
			LightLog lightLog = new LightLog( LogTools.getLogger( name ) );
			FtsDbLogger dbLog = new FtsDbLogger( lightLog, logFolder, level, cfg.logsInFiles );
			DbLogger box = new DbLogger( logFolder, lightLog, dbLog );

			box.log.getJavaLogger().setUseParentHandlers( false ); // Разрываем дочернего потомка с родительским, поскольку FtsLogger добавляет свои консольные хендлеры
			// Because parent handlers are cut off, console output appears only if
			// addConsoleHandler attaches a handler, which it does only in All mode.
			addConsoleHandler( box );
			return box;
		} );
		return result.dbLog;
	}

	@Override
	public ILightLog getIndexLogger( String dbName, String indexName )
	{
		return getDbLogger( dbName ).getIndexLogger( indexName );
	}

	@Override
	public boolean itIsTimeToRemoveOldLogFiles()
	{
		if( false == cfg.logsInFiles )
			return false;

		long currentTime = System.currentTimeMillis();
		return currentTime - removeLogsLastTime.toEpochMilli() >= idleTimeToCheckOldLogs.toMillis();
	}

	@Override
	public int removeOldLogFiles()
	{
		// Удаляем все логи, которые были изменены более oldLogFileMinAge.
		int oldLogFileMinAge = Math.max( 1, (int)this.oldLogFileMinAge.toDays() );
		IDateTime now = DateTime.now();
		IDateTime to = now.plusDays( -oldLogFileMinAge );
		IDateTime from = to.plusDays( -(oldLogFileMinAge + 90) ); // вообще нафиг подчищать с 1970 года :roll:
		int count = removeLogFiles( from, to );
		removeLogsLastTime = now;
		return count;
	}

	protected int removeLogFiles( IDateTime fromInclusive, IDateTime toInclusive )
	{
		BoxedInt count = BoxedInt.of( 0 );
		// getCommonLog builds the common log if needed and throws once the manager is closed.
		count.value += removeLogFiles( getCommonLog(), fromInclusive, toInclusive );
		logs.forEach( (k, v) -> count.value += removeLogFiles( v.log, fromInclusive, toInclusive ) );
		return count.value;
	}

	protected String getLogFolder( String dbName )
	{
		// removeAllLogFiles treats FtsDbNotFoundException from this lookup as meaning there are no
		// files.
		IFtsDbFilesInfo dbInfo = ftsStorage.get().getDbFilesInfo( dbName );
		return dbInfo.getDbFolders().getLogFolder();
	}

	protected int removeLogFiles( ILightLog logger, IDateTime fromInclusive, IDateTime toInclusive )
	{
		if( logger == null )
			return 0;
		int count = 0;
		// Only handlers implementing IRemoveLogFiles take part; the callback logs each removed or
		// failed file to the same logger.
		for( Handler h : getBaseLogger( logger ).getHandlers() )
		{
			if( h instanceof IRemoveLogFiles )
			{
				IRemoveLogFiles removeFiles = (IRemoveLogFiles)h;
				count += removeFiles.removeLogFiles( fromInclusive, toInclusive, ( file, ex ) ->
				{
					if( ex == null )
						logger.info( () -> "Log file removed: " + file );
					else
						logger.warn( () -> "Log file remove failed: " + file );
				} );
			}
		}
		return count;
	}

	@ReturnNull
	public Handler addConsoleHandler( FtsLogger logger )
	{
		// Compares against the All constant itself, so any other mode gives database loggers no
		// console output.
		if( cfg.consoleMode != ConsoleMode.All )
		return null;		
		
		ConsoleHandler handler = LogTools.findConsoleHandler( logger.log.getJavaLogger() );
		if( handler != null )
		{
			logger.log.getJavaLogger().addHandler( handler );
			return handler;
		}
		return null;
	}

	@ReturnNull
	public Handler addFileHandler( FtsLogger logger )
	{
		// Adds an FtsFileHandler only if the java logger has no handler of that class yet.
		return LogTools.addHandlerIfAbsent( logger.log.getJavaLogger(), FtsFileHandler.class, () -> new FtsFileHandler( logger.logFolder, logger.log ) );
	}

	/**
	 * Repeat calls do nothing; only IFtsLogFileHandler handlers are closed, and console handlers
	 * stay attached.
	 */
	public synchronized void close()
	{
		if( closed )
			return;
		closed = true;
		
		Predicate< Handler > selector = h -> h instanceof IFtsLogFileHandler;
		for( Map.Entry< String, DbLogger > kv : logs.entrySet() )
			LogTools.closeHandlers( kv.getValue().log.getJavaLogger(), selector );
		if( commonLog != null )
			LogTools.closeHandlers( commonLog.log.getJavaLogger(), selector );
	}

	protected final void ensureOpen()
	{
		if( closed )
			throw new FtsObjectClosedException( getClass() );
	}

	/**
	 * Throws ClassCastException for any ILightLog that is not a LightLog.
	 */
	protected static Logger getBaseLogger( ILightLog log )
	{
		return ((LightLog)log).getJavaLogger();
	}
}
