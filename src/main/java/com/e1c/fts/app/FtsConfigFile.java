/*
 * Copies settings from a hierarchical config file into the application's config objects. Each fill
 * method looks up a section by slash-separated path and overwrites fields of the object it is
 * given. Many parameters fall back to the field's current value, so a missing param keeps the
 * default already in the object. Command-line args, when supplied, take precedence for roots,
 * console mode, app name, host, port and thread count. The indexing, database and server sections
 * are mandatory and raise FtsConfigSectionNotFoundException when absent, while other sections are
 * simply skipped; the methods share no state beyond the wrapped file.
 */
package com.e1c.fts.app;

import com.e1c.base.BoxedInt;
import com.e1c.base.KeyValue;
import com.e1c.base.collection.IFlow;
import com.e1c.base.collection.ILineList;
import com.e1c.base.config.IConfigFile;
import com.e1c.base.config.IConfigSectionReader;
import com.e1c.base.locale.LangCode;
import com.e1c.base.order.Order;
import com.e1c.base.time.DayHours;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.LineList;
import com.e1c.core.config.SectionId;
import com.e1c.core.io.Fs;
import com.e1c.core.log.Levels;
import com.e1c.core.text.Str;
import com.e1c.core.text.parsers.Parser;
import com.e1c.core.time.TimeTools;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.exception.FtsConfigSectionNotFoundException;
import com.e1c.fts.api.model.FtsPresentableTextUsage;
import com.e1c.fts.api.model.SearchField;
import com.e1c.fts.core.FtsDatabaseConfig;
import com.e1c.fts.core.FtsDbMergeManagerConfig;
import com.e1c.fts.core.FtsIndexConfig;
import com.e1c.fts.core.FtsIndexWarmUpConfig;
import com.e1c.fts.core.FtsLocationConfig;
import com.e1c.fts.core.FtsParamsOnlyFromConfig;
import com.e1c.fts.core.FtsQueryParserConfig;
import com.e1c.fts.core.FtsSearcherConfig;
import com.e1c.fts.core.FtsServerMonitoringConfig;
import com.e1c.fts.jetty.BaseHttpServerConfig;
import com.e1c.fts.log.FtsLogManagerConfig;
import com.e1c.fts.storage.FtsDbPathPattern;
import com.e1c.lucene.search.engine.SearchEngineConfig;
import com.e1c.lucene.search.rewriters.MultiTermQueryLimits;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.lucene.text.TextMarkupConfig;
import com.e1c.meta.Nullable;
import com.e1c.meta.PassNull;

import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

public class FtsConfigFile {

	/**
	 * Source of every lookup below; the constructor guarantees it is non-null, so no method checks
	 * it again.
	 */
	protected IConfigFile configFile;

	public FtsConfigFile(IConfigFile configFile) {
		this.configFile = Objects.requireNonNull(configFile);
	}

	/**
	 * Non-empty command-line roots are returned as given; otherwise every "root" param of
	 * config/location/roots is read and turned into a full normalized path, giving an empty list
	 * when the section is absent.
	 */
	protected ILineList<String> getRoots(@Nullable FtsApp.Args args) {
		if(args != null && args.roots != null && !args.roots.isEmpty()) {
			return args.roots;
		}

		ILineList<String> roots = new LineList<>();
		IConfigSectionReader secRoots = configFile.getSection("config/location/roots");
		if(secRoots != null) {
			roots = secRoots.getParams("root", Parser.of(""));
		}
		// Guards the list returned by getParams before normalizing it in place.
		if(roots != null) {
			for(int i = 0; i < roots.size(); ++i) {
				// full normalized path
				roots.set(i, Fs.getFullPath(roots.get(i)));
			}
		}
		return roots;
	}

	public FtsLocationConfig getLocation(FtsApp.Args args) {
		FtsLocationConfig location = new FtsLocationConfig();

		location.rootFolders = getRoots(args);

		IConfigSectionReader secPattern = configFile.getSection("config/location/dbPathPattern");
		if(secPattern == null) {
			// Without a dbPathPattern section the pattern has two segments, "db" and "?*", with
			// name index 1, so the database name comes from the second segment.
			location.dbPathPattern = new FtsDbPathPattern(Str.arr("db", "?*"), 1);
			return location;
		}

		// Lambdas cannot assign locals, hence the boxes: index counts folders in order, and
		// nameIndex records the position of the folder that supplies the database name.
		BoxedInt index = BoxedInt.of(0);
		BoxedInt nameIndex = BoxedInt.of(-1);

		// Ascending order makes array positions match the counter, since nameIndex must point at
		// the right element of the array.
		String[] pathPattern =
			secPattern.getSections("folder", Order.Ascending)
				.map(sec -> {
					// Example: folders {name=db} then {dbName=?*} give ["db", "?*"] with nameIndex
					// 1. If several folders lack "name", the last one wins; if none lacks it,
					// nameIndex stays -1.
					String name = sec.getParam("name", Parser.of(""));
					if(name.isEmpty()) {
						name = sec.getParam("dbName", Parser.of(""));
						nameIndex.value = index.value;
					}
					++index.value;
					return name;
				})
				.reduce().toList().toArray(new String[0]);

		location.dbPathPattern = new FtsDbPathPattern(pathPattern, nameIndex.value);

		return location;
	}

	/**
	 * Requires config/indexing and throws without it; each param uses cfg's current value as its
	 * default, so absent params leave cfg unchanged.
	 */
	public void fillFtsIndexConfig(FtsIndexConfig cfg, FtsApp.Args args) {
		IConfigSectionReader secIndex = configFile.getSection("config/indexing");
		if(secIndex == null) {
			throw new FtsConfigSectionNotFoundException("config/indexing", configFile.getFilePath());
		}

		cfg.maxDocsPerCommit =
			secIndex.getParam("maxDocsPerCommit", Parser.of(cfg.maxDocsPerCommit));

		cfg.maxTextSizePerCommit =
			secIndex.getParam("maxTextSizePerCommit", Parser.of(cfg.maxTextSizePerCommit));

		cfg.maxDocCacheSize =
			secIndex.getParam("maxDocCacheSize", Parser.of(cfg.maxDocCacheSize));

		cfg.solidDocMaxSize =
			secIndex.getParam("solidDocMaxSize", Parser.of(cfg.solidDocMaxSize));

		// The two-argument form reads the "enable" value under the "copyTitleToContent" entry; the
		// same pattern is used for language/default and readMode/allow.
		cfg.copyTitleToContent =
			secIndex.getParam("copyTitleToContent", "enable",
				Parser.of(cfg.copyTitleToContent));

		cfg.defaultLanguage =
			secIndex.getParam("language", "default",
				LangCode.tryParser(cfg.defaultLanguage));

		cfg.allowReadMode =
			secIndex.getParam("readMode", "allow",
				Parser.of(cfg.allowReadMode));

		// Markup settings come from the top-level config/textMarkup section, not from
		// config/indexing.
		fillTextMarkupConfig(cfg.textMarkupCfg);
	}

	/**
	 * Only the default language is read. Its fallback is LangCode.Ru rather than cfg's value, so a
	 * language section without a usable "default" sets Russian.
	 */
	public FtsSearcherConfig fillFtsSearcherConfig(FtsSearcherConfig cfg) {
		IConfigSectionReader secQuery = configFile.getSection("config/search/searchQuery");

		{// language
			// A missing searchQuery or language section leaves cfg untouched.
			if(secQuery == null) {
			} else {
				IConfigSectionReader lang = secQuery.getSection("language");
				if(lang == null) {
				} else {
					cfg.defaultLanguage = lang.getParam("default", LangCode.tryParser(LangCode.Ru));
				}
			}
		}
		return cfg;
	}

	public FtsQueryParserConfig fillQueryParserConfig(FtsQueryParserConfig cfg) {
		IConfigSectionReader secQuery = configFile.getSection("config/search/searchQuery");
		if(secQuery == null) {
			secQuery = configFile.getSection("config/search/searchQuery");
		}
		if(secQuery == null) {
			return cfg;
		}

		// Aliases are read first; the section is passed in so it is not looked up again.
		fillQueryParserConfigFieldAliases(cfg, secQuery);

		IConfigSectionReader fields = secQuery.getSection("defaultFields");
		if(fields != null) {
			String defaultField = fields.getParam("default", Parser.of(""));
			// The default field is filtered out of the extra fields so it is not searched twice.
			// Example: default=content with fields title (boost 2) and content gives extra fields
			// [title:2].
			List<SearchField> additionFields =
				fields.getSections("field", Order.None)
				.map(this::getSearchField)
				.filter(f -> !f.name.equals(defaultField))
				.reduce()
				.toList();

			// An empty default or an empty extra list keeps whatever cfg already held.
			if(!defaultField.isEmpty()) {
				cfg.defaultSearchField = defaultField;
			}
			if(additionFields.size() > 0) {
				cfg.additionSearchFields = additionFields.toArray(new SearchField[0]);
			}
		}

		{// query
			IConfigSectionReader limits = secQuery.getSection("limits");
			if(limits != null) {
				cfg.minAlphaPrefixLen = limits.getParam("minAlphaPrefixLen", Parser.of(cfg.minAlphaPrefixLen));
			}

			IConfigSectionReader operators = secQuery.getSection("operators");
			if(operators != null) {
				cfg.defaultBoost = operators.getParam("boost", "default", Parser.of(cfg.defaultBoost));
				// Unlike boost and near, these two params ignore cfg's current values: a present
				// operators section resets them to 0 and 0.68 when the params are missing.
				cfg.fuzzyFixedPrefixLen = operators.getParam("fuzzy", "fixedPrefix", Parser.of(0));
				cfg.defaultFuzzy = operators.getParam("fuzzy", "default", Parser.of(0.68f));
				cfg.defaultNearDistance = operators.getParam("near", "default", Parser.of(cfg.defaultNearDistance));
				// A value of 1 or more is taken as a whole edit distance and truncated, so 2.7
				// becomes 2; values below 1 stay fractional.
				if(cfg.defaultFuzzy.floatValue() >= 1.f) {
					cfg.defaultFuzzy = cfg.defaultFuzzy.intValue(); // whole edit distance
				}
			}
		}

		return cfg;
	}

	/**
	 * The field name is the section's own id; boost defaults to 1 when not given.
	 */
	protected SearchField getSearchField(IConfigSectionReader field) {
		String name = field.getId().getId().toString();
		float boost = field.getParam("boost", Parser.of(1f));
		return new SearchField(name, boost);
	}

	/**
	 * A null secQuery is looked up again from the file. Aliases are appended to cfg.fieldAliases,
	 * so a second call adds the same pairs again.
	 */
	public void fillQueryParserConfigFieldAliases(FtsQueryParserConfig cfg, IConfigSectionReader secQuery) {
		if(secQuery == null) {
			secQuery = configFile.getSection("config/search/searchQuery");
		}
		if(secQuery == null) {
			return;
		}

		IConfigSectionReader secAliases = secQuery.getSection("aliases");
		if(secAliases == null) {
			return;
		}

		IFlow<IConfigSectionReader> fields = secAliases.getSections("field", Order.None);

		fields.reduce()
			.forEach(field -> {
				String textField = field.getId().getId().toString();
				// Splits on comma, pipe, semicolon, dot or slash plus surrounding spaces. Example:
				// "t, ttl;head" for field title gives (t,title), (ttl,title), (head,title); empty
				// pieces are dropped below.
				String[] aliases = field.getParam("aliases", Parser.of("")).split("\\s*[,|;./]\\s*");
				for(String alias : aliases) {
					alias = alias.trim();
					if(!alias.isEmpty()) {
						cfg.fieldAliases.add(KeyValue.of(alias, textField));
					}
				}
			});
	}

	/**
	 * Console mode is applied before the logging section check, so it takes effect even when
	 * config/logging is missing.
	 */
	public FtsLogManagerConfig fillFtsLogManagerConfig(FtsLogManagerConfig cfg, FtsApp.Args args) {
		FtsLogManagerConfig.ConsoleMode cm = readConsoleMode(args);
		if(cm != null) {
			cfg.consoleMode = cm;
		}

		IConfigSectionReader secLogging = configFile.getSection("config/logging");
		if(secLogging == null) {
			return cfg;
		}
		// The fallback is false, not cfg's value, so a present logging section without this param
		// turns file logging off.
		cfg.logsInFiles =
			secLogging.getParam("logsInFiles", "enable",
				Parser.of(false));

		cfg.level = secLogging.getParam("level", Levels.tryParser(cfg.level));

		return cfg;
	}

	/**
	 * Returns null when neither the args nor the console section give a mode; callers then keep
	 * their existing setting.
	 */
	protected FtsLogManagerConfig.ConsoleMode readConsoleMode(@Nullable FtsApp.Args args) {
		// console mode from command line more important
		if(args != null && args.consoleMode != null) {
			return args.consoleMode;
		}

		IConfigSectionReader secConsole = configFile.getSection("config/logging/console");
		if(secConsole == null) {
			return null;
		}
		String mode = secConsole.getParam("mode", Parser.of(""));
		if(Str.isEmpty(mode)) {
			return null;
		}
		return FtsLogManagerConfig.ConsoleMode.expr.parse(mode);
	}

	/**
	 * Falls back to "logs" when the commonLog folder has no relativePath.
	 */
	public String readCommonLogRelativePath() {
		return configFile.getParam("config/logging/commonLog/folder", "relativePath",
			Parser.of("logs"));
	}

	public FtsParamsOnlyFromConfig fillFtsParamsOnlyFromConfig(FtsParamsOnlyFromConfig cfg) {
		cfg.FtsIndexConfig_defaultLanguage =
			configFile.getParam("config/indexing/language", "onlyFromConfig",
				Parser.of(cfg.FtsIndexConfig_defaultLanguage));

		return cfg;
	}

	/**
	 * Requires config/database. preloadIndices falls back to false, and a tokenizer that is absent
	 * or fails to parse leaves the current default tokenizer in place.
	 */
	public FtsDatabaseConfig fillFtsDatabaseConfig(FtsDatabaseConfig cfg, FtsApp.Args args) {
		IConfigSectionReader secDb = configFile.getSection("config/database");

		if(secDb == null) {
			throw new FtsConfigSectionNotFoundException("config/database", configFile.getFilePath());
		}

		cfg.preloadIndices =
			secDb.getParam("preloadIndices", "enable", Parser.of(false));

		FtsTokenizer tokenizer = secDb.getParam("tokenizer", "default", FtsTokenizer.tryParser(null));
		if(tokenizer != null) {
			cfg.defaultTokenizer = tokenizer;
		}

		return cfg;
	}

	/**
	 * Order of precedence: non-empty args.app, then the server section's "app", then
	 * "sm-searcher".
	 */
	public String getHttpAppName(@Nullable FtsApp.Args args) {
		if(args != null && !Str.isEmpty(args.app)) {
			return args.app;
		}
		IConfigSectionReader secServer = configFile.getSection("config/server");
		String appName = "sm-searcher";
		if(secServer != null) {
			appName = secServer.getParam("app", Parser.of(appName));
		}
		return appName;
	}

	/**
	 * A null cfg is returned at once, so the server section is only required when there is
	 * something to fill.
	 */
	@PassNull
	public BaseHttpServerConfig fillBaseHttpServerConfig(@Nullable BaseHttpServerConfig cfg, @Nullable FtsApp.Args args) {
		if(cfg == null) {
			return cfg;
		}

		IConfigSectionReader secServer = configFile.getSection("config/server");
		if(secServer == null) {
			throw new FtsConfigSectionNotFoundException("config/server", configFile.getFilePath());
		}

		// Args win only when meaningful: a non-empty host, a port of 0 or more, and more than 0
		// threads; otherwise the file values are used, with cfg's fields as defaults.
		String host = args != null && !Str.isEmpty(args.host) ?
			args.host : secServer.getParam("host", Parser.of(cfg.host));

		int port = args != null && args.port >= 0 ?
			args.port : secServer.getParam("port", Parser.of(cfg.port));

		cfg.host = host;
		cfg.port = port;

		// max thread pool size
		if(args != null && args.threads > 0) {
			cfg.maxPoolThreads = args.threads;
		} else {
			IConfigSectionReader secPool = secServer.getSection(SectionId.of("threadPool"));
			if(secPool != null) {
				cfg.maxPoolThreads = secPool.getParam("maxSize", Parser.of(cfg.maxPoolThreads));
			}
		}

		FtsLogManagerConfig.ConsoleMode cm = readConsoleMode(args);
		if(cm != null) {
			// Server logging is turned on only when the console mode contains every flag of
			// ConsoleMode.All.
			cfg.logging = cm.hasAll(FtsLogManagerConfig.ConsoleMode.All);
		}

		return cfg;
	}

	/**
	 * Without a warmUp section cfg is returned unchanged; percent and idleTime fall back to its
	 * current values.
	 */
	public FtsIndexWarmUpConfig fillFtsIndexWarmUpConfig(FtsIndexWarmUpConfig cfg) {
		IConfigSectionReader sec = configFile.getSection("config/warmUp");
		if(sec == null) {
			return cfg;
		}
		cfg.warmUpPercent =
			sec.getParam("percent", Parser.of(cfg.warmUpPercent));

		cfg.idleTime = readTimeSpan(sec, "idleTime", cfg.idleTime);
		return cfg;
	}

	/**
	 * Reads a subsection with "value" and "unit". A missing subsection or a negative value yields
	 * the default; otherwise the value is converted to milliseconds through the parsed unit, so 30
	 * in seconds becomes 30000 ms.
	 */
	protected Duration readTimeSpan(IConfigSectionReader sec, String path, Duration defaultValue) {
		sec = sec.getSection(path);
		if(sec == null) {
			return defaultValue;
		}

		long value = sec.getParam("value", Parser.LongParser);
		if(value < 0) {
			return defaultValue;
		}
		String strUnit = sec.getParam("unit", Parser.of(""));
		return Duration.ofMillis(TimeTools.parseTimeUnit(strUnit).toMillis(value));
	}

	/**
	 * Null sub-configs are created first so the fillers below always have objects to write into.
	 */
	public SearchEngineConfig fillSearchEngineConfig(SearchEngineConfig cfg) {
		if(cfg.fragCfg == null) {
			cfg.fragCfg = new FragmentConfig();
		}
		if(cfg.textMarkupCfg == null) {
			cfg.textMarkupCfg = new TextMarkupConfig();
		}

		IConfigSectionReader sec = configFile.getSection("config/search/results/fragment");
		if(sec != null) {
			fillFragmentConfig(cfg.fragCfg, sec);
		}

		sec = configFile.getSection("config/search/limits");
		if(sec != null) {
			cfg.searchTimeout = readTimeSpan(sec, "searchTimeout", cfg.searchTimeout);

			IConfigSectionReader near = sec.getSection("nearPatterns");
			if(near != null) {
				if(cfg.spanNearQueryLimits == null) {
					cfg.spanNearQueryLimits = new MultiTermQueryLimits();
				}
				MultiTermQueryLimits l = cfg.spanNearQueryLimits;

				l.maxTotalTermsCount =
					near.getParam("maxTotalTermsCount", Parser.of(l.maxTotalTermsCount));

				l.greedyPatternMaxLength =
					near.getParam("greedyPatternMaxLength", Parser.of(l.greedyPatternMaxLength));

				l.maxTermLenForSingleCharPrefix =
					near.getParam("maxTermLenForSingleCharPrefix", Parser.of(l.maxTermLenForSingleCharPrefix));

			// min / max limits
				l.maxTotalTermsCount = Math.max(10000, l.maxTotalTermsCount);
				// Together with the line above this keeps the total terms count within
				// 10000..2000000: 500 becomes 10000 and 5000000 becomes 2000000. The single-char
				// prefix term length is capped at 100, and the greedy length stays within 1..10.
				l.maxTotalTermsCount = Math.min(2000000, l.maxTotalTermsCount);
				l.maxTermLenForSingleCharPrefix = Math.min(100, l.maxTermLenForSingleCharPrefix);
				l.greedyPatternMaxLength = Math.max(1, l.greedyPatternMaxLength);
				l.greedyPatternMaxLength = Math.min(10, l.greedyPatternMaxLength);
			}
		}
		return cfg;
	}

	/**
	 * A null cfg gives null; without config/merge/forceMerge the object is returned unchanged.
	 */
	@PassNull
	public FtsDbMergeManagerConfig fillDbMergeManagerConfig(@Nullable FtsDbMergeManagerConfig cfg) {
		if(cfg == null) {
			return null;
		}

		IConfigSectionReader sec = configFile.getSection("config/merge/forceMerge");
		if(sec == null) {
			return cfg;
		}

		cfg.idleTime = readTimeSpan(sec, "idleTime", cfg.idleTime);

		{// merge hours
			// Preferred hours are set only when start is 0..23 and count is 0..24. Example: start
			// 22, count 4 gives DayHours(22, 4); out-of-range values keep the previous setting.
			int startHour = sec.getParam("preferredHours", "start", Parser.IntParser);
			if(startHour >= 0 && startHour < 24) {

				int countHours = sec.getParam("preferredHours", "count", Parser.IntParser);

				if(countHours >= 0 && countHours <= 24) {
					cfg.preferredMergeHours =
						new DayHours(startHour, countHours);
				}
			}
		}

		return cfg;
	}

	/**
	 * fragmentSize, maxNumFragments and needReferences fall back to fixed values (100, 3, false),
	 * not to cfg's current ones. When a highlighting section exists, its tags default to <b> and
	 * </b>.
	 */
	protected void fillFragmentConfig(FragmentConfig cfg, IConfigSectionReader sec) {
		if(sec == null) {
			return;
		}

		IConfigSectionReader secP = sec.getSection("presentableTextUsage");
		if(secP != null) {
			cfg.presentableTextUsage =
				secP.getParam("mode", Parser.of(cfg.presentableTextUsage));
		}

		cfg.fragmentSize =
			sec.getParam("fragmentSize", Parser.of(100));

		cfg.maxNumFragments =
			sec.getParam("maxNumFragments", Parser.of(3));

		cfg.needReferences =
			sec.getParam("needReferences", Parser.of(false));

		IConfigSectionReader secH = sec.getSection(SectionId.of("highlighting"));
		if(secH != null) {
			cfg.openTag = secH.getParam("preTag", Parser.of("<b>"));
			cfg.closeTag = secH.getParam("postTag", Parser.of("</b>"));
		}
	}

	/**
	 * Each subsection is optional, and every param defaults to cfg's current value, so only the
	 * entries present are changed.
	 */
	protected void fillTextMarkupConfig(TextMarkupConfig cfg) {
		IConfigSectionReader sec = configFile.getSection("config/textMarkup");
		if(sec == null) {
			return;
		}

		{// presentable text part
			IConfigSectionReader pp = sec.getSection("presentablePart");
			if(pp != null) {
				cfg.presentableTextPartMarker =
					pp.getParam("marker", Parser.of(cfg.presentableTextPartMarker));

				cfg.presentableTextPartDelimiter =
					pp.getParam("delimiter", Parser.of(cfg.presentableTextPartDelimiter));
			}
		}
		{// reference name
			IConfigSectionReader rn = sec.getSection("referenceName");
			if(rn != null) {
				cfg.refNameStartChar =
					rn.getParam("startChar", Parser.of(cfg.refNameStartChar));
				cfg.refNameEndChar =
					rn.getParam("endChar", Parser.of(cfg.refNameEndChar));
			}
		}
	}

	/**
	 * A null cfg is passed straight back.
	 */
	@PassNull
	public FtsServerMonitoringConfig fillFtsServerMonitoringConfig(FtsServerMonitoringConfig cfg) {
		if(cfg == null) {
			return cfg;
		}

		IConfigSectionReader sec = configFile.getSection("config/monitoring");
		if(sec == null) {
			return cfg;
		}

		// Params are rebuilt from None, so a present section with monitoring disabled clears any
		// earlier flags; usedMemory counts only when the section's own enable is true.
		FtsServerMonitoringConfig.Params params = FtsServerMonitoringConfig.Params.None;

		if(sec.getParam("enable", Parser.of(false))) {

			if(sec.getParam("usedMemory", "enable", Parser.of(false))) {
				params = params.or(FtsServerMonitoringConfig.Params.UsedMemory);
			}
		}

		cfg.params = params;

		return cfg;
	}
}
