/*
 * Starts and runs a full-text search HTTP server. The constructor resolves the startup arguments,
 * config file, data root folders and global application settings. It then builds configuration
 * objects, root and HTTP dependencies, the search facade and the HTTP server, in that order,
 * because each step reads fields set by the one before. Warnings found before logging exists are
 * kept in a list and logged later. main starts the server through HttpFacade, waits for it to
 * stop, and exits with a ReturnCodes value; close may run from both main and a shutdown hook, and
 * only the first call has effect.
 */
package com.e1c.fts.app;

import com.e1c.base.ICloseableObj;
import com.e1c.base.MustClose;
import com.e1c.base.app.IAppSettings;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.config.IConfigFile;
import com.e1c.base.exception.FileNotFoundException;
import com.e1c.base.exception.FsException;
import com.e1c.base.exception.IoException;
import com.e1c.base.log.ILightLog;
import com.e1c.base.resources.IResource;
import com.e1c.base.secure.IIpPermissions;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.server.ServiceState;
import com.e1c.core.Close;
import com.e1c.core.Maybe;
import com.e1c.core.app.App;
import com.e1c.core.app.AppShutdownHooks;
import com.e1c.core.app.DefaultAppSettings;
import com.e1c.core.app.SimpleArgs;
import com.e1c.core.app.UserAppSettings;
import com.e1c.core.collection.Flow;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadList;
import com.e1c.core.collection.ReadSet;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.config.xml.ConfigSectionReader;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.Fs;
import com.e1c.core.net.CheckPort;
import com.e1c.core.text.Str;
import com.e1c.fts.api.exception.FtsConfigFileNotFoundException;
import com.e1c.fts.api.exception.FtsObjectClosedException;
import com.e1c.fts.api.facade.IFtsFacade;
import com.e1c.fts.api.server.FtsAllowGroup;
import com.e1c.fts.core.FtsConfigs;
import com.e1c.fts.core.FtsDefaultConfigs;
import com.e1c.fts.core.FtsDepsFactory;
import com.e1c.fts.core.FtsFacadeApi;
import com.e1c.fts.core.FtsLocationConfig;
import com.e1c.fts.core.FtsRootDependencies;
import com.e1c.fts.jetty.BaseHttpServerConfig;
import com.e1c.fts.jetty.BaseHttpServerFactory;
import com.e1c.fts.log.FtsLogManager;
import com.e1c.fts.log.FtsLogManagerConfig;
import com.e1c.fts.resources.FtsConfigFiles;
import com.e1c.fts.server.FtsHttpConfig;
import com.e1c.fts.server.FtsHttpDependencies;
import com.e1c.meta.Getter;
import com.e1c.meta.IsFactory;
import com.e1c.meta.NotNull;
import com.e1c.meta.Nullable;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.logging.LogManager;

////////////////////////////////////////////////////////////////////

public class FtsApp implements ICloseableObj{

	// ////////////////////////////////////////////////
	// Properties

	protected @Nullable FtsLocationConfig location;
	/**
	 * Snapshot of the startup arguments; config resolution, index, database and log filling, and
	 * IP permissions all read from this field.
	 */
	protected Args startupArgs;
	protected FtsConfigs configs;
	protected FtsRootDependencies ftsDeps;
	/**
	 * Final, so it must be assigned exactly once in the constructor; this happens after ftsDeps
	 * exists, because createFtsFacade reads it.
	 */
	protected final IFtsFacade ftsFacade;
	protected FtsHttpDependencies httpDeps;
	protected IBaseHttpServer server;
	protected BaseHttpServerConfig serverConfig;
	protected FtsConfigFile configFile;

	/**
	 * Warnings, logged after the log manager is created
	 */
	protected LineList<String> warnings = new LineList<>();
	/**
	 * Volatile so that a close from the shutdown hook thread is seen by checkClosed on the main
	 * thread.
	 */
	protected volatile boolean closed = false;
	
	/**
	 * Created with the instance, so getServer never returns null, even before the server is
	 * started.
	 */
	protected HttpFacade httpFacade = new HttpFacade();

	// ////////////////////////////////////////////////
	// Constants

	public static enum ReturnCodes {
		/** Returned when the application is terminated correctly. */
		Ok(0),
		/** Returned when unknown error occurs. */
		UnknownError(1),
		/** Returned when server port is already in use. */
		PortNotAvailable(2),
		/** Returned when the application initialization fails. */
		InvalidConfiguration(3),
		/** Returned when the search server fails to load its databases. */
		DataBasesLoadFailed(4),
		/** Returned when the http server did not start. */
		HttpServerStartFailed(5),
		/** Not returned by any code at present. */
		WaitInterrupted(6);

		/**
		 * Passed directly to System.exit in main as the process exit status.
		 */
		public final int value;
		
		private ReturnCodes(int v) {value = v;}
	}

	// //////////////////////////////////////////////
	// Public API

	public static void main(String[] iniArgs) {
		// optional startup delay
		int startupDelay = Integer.getInteger("delay", 0);
		// The property is read with Integer.getInteger, so a missing or non-numeric "delay" gives
		// 0 and no sleep happens.
		if (startupDelay > 0)
			ThreadSleep.sleepSilent(startupDelay);
		disableJavaWarnings();

		// Any failure while constructing the app or logging its init warnings ends the process
		// with InvalidConfiguration (3). Both streams are flushed first so the message is not lost
		// on exit.
		FtsApp app = null;
		try {
			app = new FtsApp(null);
			app.logInitWarnings();
		} catch (Throwable e) {
			String err = String.format("Application initialization failed with: %s", ErrorTools.makeDetailedText(e));
			System.err.println(err);
			FtsLogManager.FtsLog.error(() -> err);
			System.out.flush();
			System.err.flush();
			System.exit(ReturnCodes.InvalidConfiguration.value);
			return;
		}
		// The hook is registered only after construction succeeds, so it always has a fully built
		// app to close.
		registerShutdownHook(app);

		ReturnCodes returnCode;
		try {
			// Returns Ok, PortNotAvailable, HttpServerStartFailed, DataBasesLoadFailed or
			// UnknownError. An unexpected throwable is turned into UnknownError below.
			returnCode = app.getServer().startAndJoin();
		} catch (Throwable e) {
			String tpl = "Application '%s' interrupted with error: %s\r\n";
			String err = String.format(tpl, App.settings().getAppName(), ErrorTools.makeDetailedText(e));
			System.err.println(err);
			FtsLogManager.FtsLog.error(err);
			returnCode = ReturnCodes.UnknownError;
		} finally {
			// Runs even after a start failure, so an HTTP server that started before the databases
			// failed to load is still stopped.
			app.close();
		}
		System.err.flush();
		System.out.flush();
		System.exit(returnCode.value);
	}
	
	protected static void registerShutdownHook(FtsApp hookedApp) {
		// Forces the java.util.logging manager to be initialized before the app's close hook is
		// installed.
		LogManager.getLogManager();
		AppShutdownHooks.setFirstHook(()->hookedApp.close());
	}

	public FtsApp(@Nullable Args args) {
		this(args, null, null);
	}

	public FtsApp(@Nullable Args args, @Nullable IAppSettings appSettings,
			@Nullable IConfigFile configFile) {
		// This property only affects locale data that is loaded after this point in the JVM.
		System.setProperty("java.locale.providers", "COMPAT,CLDR");
		
		if (args == null)
			args = Args.load();

		FtsDefaultConfigs defaultConfigs = new FtsDefaultConfigs();
		startupArgs = args.clone();
		// Warnings from argument parsing are carried into this instance's list so they are logged
		// together with later warnings.
		warnings.addAll(startupArgs.warnings.getEnumeration());

		// An explicit config file skips path resolution. Otherwise an existing file on disk is
		// loaded, or, if none exists, the bundled default, with two warnings recorded.
		if (configFile == null) {
			String cfgPath = resolveConfigFilePath(startupArgs, appSettings);
			if (Fs.fileExists(cfgPath)) {
				configFile = loadConfig(cfgPath);
			} else {
				warnings.add("Config file not found: " + cfgPath);
				warnings.add("Default configuration will be loaded from resources.");
				configFile = loadDefaultConfig(appSettings);
			}
		}
		this.configFile = new FtsConfigFile(configFile);
		location = this.configFile.getLocation(startupArgs);
		// If the config gives no roots, the default roots are used. For example, an empty list is
		// replaced by the default location's roots, and the first of them is reported as a
		// warning.
		if (location.rootFolders.isEmpty()) {
			location.rootFolders = defaultConfigs.newFtsLocationConfig().rootFolders;
			warnings.add("Root data folders has not been set explicitly.");
			warnings.add("Use default root folder: " + location.rootFolders.get(0));
		}

		// Precedence: explicit settings become the global settings; otherwise existing global
		// settings are reused; otherwise new ones are built from the arguments, the config and the
		// already resolved location, which sets the logs folder.
		if (appSettings != null) {
			App.settings(appSettings);
		} else if (App.hasSettings()) {
			appSettings = App.settings();
		} else {
			UserAppSettings userSettings = makeUserAppSettings(startupArgs, this.configFile, location);
			appSettings = new DefaultAppSettings(userSettings);
			App.settings(appSettings);
		}

		// Reads this.location, so the location must be resolved before this call.
		configs = createFtsConfigs(defaultConfigs, this.configFile);
		serverConfig = createHttpServerConfig(this.configFile,
				startupArgs);
		// Called again after applyConfigFile has already done so, after the HTTP server config is
		// created.
		configs.updateParametersByHierarchy();

		// The order matters: root dependencies come from configs, HTTP dependencies from root
		// dependencies, and the facade and server from fields set just above.
		FtsDepsFactory depsFactory = createFtsDepsFactory();
		ftsDeps = depsFactory.createRootDependencies(configs);
		httpDeps = depsFactory.createHttpDependencies(ftsDeps);
		ftsFacade = createFtsFacade();
		server = createBaseHttpServer();
		String ftsAppName = this.configFile.getHttpAppName(startupArgs);
		// Handlers are registered under the HTTP application name taken from the config and
		// arguments; this assumes the handler provider yields a non-null value or null, which
		// addHandlerProviders skips.
		addHandlerProviders(ftsAppName, httpDeps.handlerProvider.get());

		addPermissions();
	}

	@Getter public IFtsFacade getFacade() { return ftsFacade; }
	@Getter public HttpFacade getServer() { return httpFacade; }

	// ////////////////////////////////////////////////
	// Protected API

	@IsFactory
	protected FtsDepsFactory createFtsDepsFactory() {
		return new FtsDepsFactory();
	}

	@IsFactory
	protected @NotNull FtsConfigs createFtsConfigs(@Nullable FtsDefaultConfigs defaultConfigs,
			@Nullable FtsConfigFile configFile) {
		// A null default config set is replaced with a fresh one, so the method can run without
		// the constructor's instance.
		if (defaultConfigs == null)
			defaultConfigs = new FtsDefaultConfigs();
		
		FtsConfigs cfg = new FtsConfigs(defaultConfigs);
		// Location values come from the field resolved in the constructor, not from the config
		// file passed here.
		cfg.location.applyFrom(this.location);
		if (configFile != null)
			applyConfigFile(cfg, configFile);
		return cfg;
	}

	@IsFactory
	protected BaseHttpServerConfig createHttpServerConfig(
			@Nullable FtsConfigFile configFile, @Nullable Args args) {
		BaseHttpServerConfig cfg = new BaseHttpServerConfig();
		// Label used for request threads; values from the config file and arguments are applied on
		// top of this default.
		cfg.threadLabel = "FtsRequest";
		if (configFile != null) {
			configFile.fillBaseHttpServerConfig(cfg, args);
		}
		return cfg;
	}
	
	protected IFtsFacade createFtsFacade() {
		// The facade gets ftsDeps wrapped with MustClose.no, so closing it does not close the
		// dependencies; FtsApp.close closes them itself.
		return new FtsFacadeApi(MustClose.no(ftsDeps));
	}
	
	protected IBaseHttpServer createBaseHttpServer() {
		return new BaseHttpServerFactory().createBaseHttpServer(serverConfig);
	}
	
	protected void addHandlerProviders(String ftsAppName, @Nullable IHttpHandlerProvider ftsHttpHandlers) {
		// A null provider is ignored, leaving the server without an FTS handler under that name.
		if (ftsHttpHandlers != null) {
			server.putHandlerProvider(ftsAppName, ftsHttpHandlers);
		}
	}
	
	protected void applyConfigFile(FtsConfigs configs, FtsConfigFile configFile) {
		configFile.fillQueryParserConfig(configs.dbConfig.queryParserConfig);
		configFile.fillFtsSearcherConfig(configs.dbConfig.searcherConfig);
		configFile.fillFtsIndexConfig(configs.dbConfig.indexConfig, startupArgs);
		configFile.fillSearchEngineConfig(configs.dbConfig.searchEngineCfg);
		configFile.fillFtsDatabaseConfig(configs.dbConfig, startupArgs);
		configFile.fillFtsLogManagerConfig(configs.logConfig, startupArgs);
		configFile.fillFtsParamsOnlyFromConfig(configs.onlyFromConfig);
		configFile.fillFtsIndexWarmUpConfig(configs.warmUpConfig);
		configFile.fillDbMergeManagerConfig(configs.dbConfig.mergeConfig);
		configFile.fillFtsServerMonitoringConfig(configs.monitoringConfig);
		// Re-runs hierarchical parameter propagation after every section has been filled, so
		// values from the file reach dependent settings.
		configs.updateParametersByHierarchy();
	}
	
	/**
	 * Needs ftsDeps to get the logger, so it can only run after construction. It returns false and
	 * logs nothing when there are no warnings.
	 */
	public boolean logInitWarnings() {
		if (warnings.size() == 0)
			return false;
		
		ILightLog log = getLogger();
		log.info(this::getLogSeparator);
		for (String w: warnings) {
			log.warn(w);
		}
		return true;
	}
	
	protected void logServerStarted() {
		// Console messages are printed only when the configured console mode includes the matching
		// flag.
		FtsLogManagerConfig.ConsoleMode c = configs.logConfig.consoleMode;
		if (c.hasAll(FtsLogManagerConfig.ConsoleMode.Start)) {
			getConsole().format("Http search server started: %s:%d%n", server.getHost(), server.getPort());
		}
	}

	protected void logServerStopped() {
		FtsLogManagerConfig.ConsoleMode c = configs.logConfig.consoleMode;
		if (c.hasAll(FtsLogManagerConfig.ConsoleMode.Stop)) {
			getConsole().format("Http search server stopped: %s:%d%n", server.getHost(), server.getPort());
		}
	}

	protected void logServerFailed() {
		FtsLogManagerConfig.ConsoleMode c = configs.logConfig.consoleMode;
		// Failure messages are gated on the Stop console flag.
		if (c.hasAll(FtsLogManagerConfig.ConsoleMode.Stop)) {
			getConsole().format("Http search server failed: %s:%d%n", server.getHost(), server.getPort());
		}
	}
	
	protected void logStartupParams() {
		ILightLog log = getLogger();
		IAppSettings app = App.settings();
		
		log.info(getLogSeparator());
		log.info("Starting FtsApp server: " + serverConfig.host + ":" + serverConfig.port);				
		log.info("");
		
		log.info("Startup parameters: ");		
		log.info("  - App ID        : " + app.getAppId());
		log.info("  - App folder    : " + app.getAppFolder());
		log.info("  - Working folder: " + app.getWorkingFolder());		
		log.info("  - Config file   : " + app.getConfigFilePath());
		log.info("  - Log folder    : " + app.getLogsFolder());
		log.info("  - User name     : " + System.getProperty("user.name"));		
		// Numbering starts at 1: the first root is logged as "Root1".
		for (int i = 0; i < location.rootFolders.knownSize(); i++) {
			log.info("  - Root" + (i + 1) + "         : " + location.rootFolders.get(i));			
		}
		
		log.info("");
		log.info("Main config parameters: ");		
		log.info("  - Indexing language: " + configs.dbConfig.indexConfig.defaultLanguage);
		log.info("  - Query language   : " + configs.dbConfig.searcherConfig.defaultLanguage);
		log.info("  - Max fragment size: " + configs.dbConfig.searchEngineCfg.fragCfg.fragmentSize);
		log.info("  - Max num fragments: " + configs.dbConfig.searchEngineCfg.fragCfg.maxNumFragments);
		log.info("  - Doc max size     : " + configs.dbConfig.indexConfig.solidDocMaxSize);
	}

	protected String getLogSeparator() {
		return "\r\n\r\n-----------------------------------------------------------------------------------------------------------------------";
	}

	/**
	 * Guards start and join so a closed app cannot be restarted; it throws
	 * FtsObjectClosedException named after the runtime class.
	 */
	public void checkClosed() {
		if (closed) {
			throw new FtsObjectClosedException(this.getClass());
		}
	}

	public final boolean isClosed() { return closed; }

	
	/**
	 * Synchronized and flag-guarded, so concurrent calls from main and the shutdown hook close
	 * resources once. The HTTP facade is closed before the search dependencies it serves.
	 */
	public synchronized void close() {
		if (closed) return;
		closed = true;
		Close.closeAll(httpFacade, ftsDeps);
	}
	
	/**
	 * Add IP permissions to the permission list from startupArgs
	 */
	public void addPermissions() {
		// Runs only when IPs were given. It turns IP checking on in the HTTP config and grants
		// every listed address the Admin group.
		if (!startupArgs.ips.isEmpty()) {
			IIpPermissions permissions = httpDeps.ipPermissions.get();
			FtsHttpConfig cfg = httpDeps.config.get();
			cfg.useIpPermissions = true;
			permissions.addPermissions(startupArgs.ips, ReadSet.of(FtsAllowGroup.class, FtsAllowGroup.Admin));
		}
	}
	
	public ILightLog getLogger() { 
		return ftsDeps.logManager.getCommonLog();
	}
	
	protected PrintStream getConsole() { return System.out; }

	// //////////////////////////////////////////////////
	// External config

	public IConfigFile loadConfig(String configFilePath)
			throws FtsConfigFileNotFoundException {
		// A missing file is reported as FtsConfigFileNotFoundException with the path; other I/O
		// errors are wrapped in IoException. The file stream is closed on every path.
		try (InputStream is = new FileInputStream(configFilePath)) {
			return loadConfig(is, configFilePath);
		} catch (FileNotFoundException e) {
			throw new FtsConfigFileNotFoundException(configFilePath);
		} catch (IOException e) {
			throw new IoException(e);
		}
	}

	public IConfigFile loadDefaultConfig(@Nullable IAppSettings app) {
		// Settings fall back from the argument to the global settings and then to
		// DefaultAppSettings.DEFAULT, so this works before global settings are installed.
		if (app == null) {
			if (App.hasSettings())
				app = App.settings();
			else {
				app = DefaultAppSettings.DEFAULT;
			}
		}
		FtsConfigFiles resources = new FtsConfigFiles(app);
		IResource res = resources.getAppConfigXml();
		if (!res.exists())
			throw new FtsConfigFileNotFoundException("resources://" + res.getPath());
		// A null path is passed because the default config does not come from a file on disk.
		return loadConfig(res.openStream(), null);
	}

	public IConfigFile loadConfig(InputStream configData, String configPath) {
		// Wrapping in try-with-resources closes the caller's stream too, since closing a
		// BufferedInputStream closes the stream it wraps.
		try (InputStream is = new BufferedInputStream(configData)) {
			ConfigSectionReader sectionReader = new ConfigSectionReader();
			return sectionReader.readConfig(configPath, is);
		} catch (IOException e) {
			throw new IoException(e);
		}
	}

	protected UserAppSettings makeUserAppSettings(@Nullable Args args,
			@Nullable FtsConfigFile config, @Nullable FtsLocationConfig location) {
		// Roots come from the location when it is non-null, even if that list is empty; args.roots
		// is used only when the location gives none.
		IReadList<String> rootFolders = null;
		if (location != null)
			rootFolders = location.rootFolders;
		if (rootFolders == null && args != null)
			rootFolders = args.roots;

		UserAppSettings uas = UserAppSettings.of();
		uas.mainClass(FtsApp.class);
		if (args != null) {
			uas.appName(args.app);
			uas.configFile(args.cfg);
		}
		if (rootFolders != null && !rootFolders.isEmpty()) {
			// Use first accessible folder as log folder
			String relativePath = config == null ? "logs" : config.readCommonLogRelativePath();
			// Example: with roots A and B and relative path "logs", the candidates are A/logs then
			// B/logs, and the first existing folder wins. If neither exists, A/logs is used.
			String logFolder = Flow.of(rootFolders)
					.map(folder->Fs.getFullPath(()->folder, relativePath))
					.filter(folder->Fs.folderExists(folder))
					.reduce().toOne().firstOrDefault(null);
			if (logFolder == null)
				logFolder = Fs.getFullPath(rootFolders::first, relativePath);
			uas.logsFolder(logFolder);
		}
		return uas;
	}
		
	protected String resolveConfigFilePath(Args args, @Nullable IAppSettings appSettings) 
			throws FtsConfigFileNotFoundException {
		// Installed global settings win. A different, existing args.cfg only adds a warning and is
		// not used.
		if (App.hasSettings()) {
			String appCfg = App.settings().getConfigFilePath();
			if (Str.isNotEmpty(args.cfg) && Fs.fileExists(args.cfg) && !(appCfg.equals(args.cfg))) {
				warnings.add("Two config files found. First file: '" + appCfg + "' Second file: '" + args.cfg + "'");
			}
			return appCfg;
		}
		// Next comes supplied settings that count as set, then a non-empty args.cfg. Otherwise the
		// path comes from the supplied settings or from default settings built from the arguments
		// alone.
		if (App.isSet(appSettings)) {
			return appSettings.getConfigFilePath();
		}
		if (Str.isEmpty(args.cfg)) {
			if (appSettings != null) {
				return appSettings.getConfigFilePath();
			} else {
				return new DefaultAppSettings(makeUserAppSettings(args, null, null)).getConfigFilePath();
			}
		} else {
			return args.cfg;
		}
	}	

	@SuppressWarnings("restriction")
	public static void disableJavaWarnings() {
		// These lines can switch off "WARNING: JVM is trying to access..."
		try {
			// Reads the JDK's internal Unsafe instance by reflection and sets the static logger
			// field of IllegalAccessLogger to null. Any failure, such as the class being absent on
			// this JDK, is ignored.
			Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			sun.misc.Unsafe u = (sun.misc.Unsafe) theUnsafe.get(null);

			Class<?> cls = Class.forName("jdk.internal.module.IllegalAccessLogger");
			Field logger = cls.getDeclaredField("logger");
			u.putObjectVolatile(cls, u.staticFieldOffset(logger), null);
		} catch (Exception e) {
			// ignore
		}		
	}
	
	// ////////////////////////////////////////////////
	// Nested types

	public static class Args extends SimpleArgs<Args> {

		/**
		 * -1 means the property was not given; the same holds for threads.
		 */
		public int port = -1;
		public @Nullable String app = null;
		public @Nullable String cfg = null;
		public @Nullable String host = null;
		public int threads = -1;
		public ILineList<String> roots = LineList.of();
		public @NotNull ILineList<String> ips = LineList.of();
		public @Nullable FtsLogManagerConfig.ConsoleMode consoleMode = null;
		/**
		 * Filled by load and copied into FtsApp's warning list by the constructor.
		 */
		public IReadList<String> warnings = ReadList.empty();

		@Override
		public Args load(@NotNull String[] args) {
			LineList<String> warnings = new LineList<>();

			// Integer.parseInt throws NumberFormatException on a non-numeric port or threads
			// value; main reports this as an initialization failure.
			port = Integer.parseInt(System.getProperty("port", "-1"));
			app = System.getProperty("app", null);
			cfg = System.getProperty("cfg", null);
			host = System.getProperty("host", null);
			threads = Integer.parseInt(System.getProperty("threads", "-1"));
			roots = loadParams("root", 100);
			ips = loadArray("ips");
			this.warnings = warnings;
			
			String consoleMode = System.getProperty("console", null);
			if (consoleMode != null)
				this.consoleMode = FtsLogManagerConfig.ConsoleMode.expr.parse(consoleMode);
			
			try {
				// cfg is replaced by the single file that Fs.findSingleFile resolves. On
				// FsException, a short warning is kept and cfg becomes null, so the default path
				// rules apply later.
				cfg = Maybe.of(
							Fs.findSingleFile(cfg), 
							path->path.get()
						);
			} catch (FsException ex) {
				warnings.add(ErrorTools.makeShortText(ex));
				cfg = null;
			}
			
			// Each root is replaced in place with its full path.
			if (roots != null) {
				for (int i = 0; i < roots.size(); i++) {
					roots.set(i, Fs.getFullPath(roots.get(i)));
				}
			}
			return this;
		}
		
		public static Args load() {
			return new Args().load(new String[0]);
		}
	}
	
	// ////////////////////////////////////////////////
	// Nested types
	
	public class HttpFacade implements Closeable {
		protected volatile boolean closed = false;

		public ReturnCodes startAndJoin() {
			ReturnCodes returnCode = start();
			// join runs only after a fully successful start; any start failure code is returned as
			// is.
			if (returnCode == ReturnCodes.Ok) returnCode = join();
			return returnCode;
		}
		
		public ReturnCodes start() {
			FtsApp.this.checkClosed();
			// The port is checked before anything starts, so a busy port returns PortNotAvailable
			// without logging startup parameters.
			if (!CheckPort.available(serverConfig.port)) {
				getLogger().error("Port already used: " + serverConfig.port);
				return ReturnCodes.PortNotAvailable;
			}
			logStartupParams();
			try {
				server.start();
				logServerStarted();
			} catch (Exception ex) {
				logServerFailed();
				getLogger().error("Http search server start failed. ", ex);
				return ReturnCodes.HttpServerStartFailed;
			}
			
			try {
				// Getting the search server is done after the HTTP server starts; if it throws,
				// the result is DataBasesLoadFailed while the HTTP server stays running until
				// close.
				FtsApp.this.ftsDeps.server.get();
			} catch (Exception ex) {
				logServerFailed();
				getLogger().error("Search server start failed.", ex);
				return ReturnCodes.DataBasesLoadFailed;
			}
			return ReturnCodes.Ok;
		}
		
		public ReturnCodes join() {
			FtsApp.this.checkClosed();
			
			boolean interrupted = false;
			// An interrupt with no underlying cause stops the server and loops to join again,
			// waiting for a clean shutdown. The interrupt flag is restored just before returning
			// Ok.
			for (;;) {
				try {
					server.join();
					logServerStopped();
					if (interrupted)
						Thread.currentThread().interrupt();				
					return ReturnCodes.Ok;
				} catch (InterruptedException ex) {
					interrupted = true;
					Throwable err = ErrorTools.getCauseOrSuppressed(ex);
					if (err == null) {
						// No real error found
						server.stop();
						continue;
					} else {
						logServerFailed();
						getLogger().error("Http search server was interrupted with following error: ", err);
						return ReturnCodes.UnknownError;
					}
				}
			}			
		}
		
		public void stop() {
			// The state is read before stopping, so "stopped" is logged only if the server was
			// running.
			ServiceState state = server.state();
			server.stop();
			if (state.isNotStopped()) {
				getLogger().info("Server '" + server.getHost() + ":" + server.getPort() + "' stopped.");
			}
		}
		
		public ServiceState state() {
			return server.state();
		}
		
		/**
		 * Idempotent through its own flag, separate from the outer app's closed flag.
		 */
		public synchronized void close() {
			if (closed) return;
			closed  = true;			
			stop();
		}

	}
}

////////////////////////////////////////////////////////////////////
