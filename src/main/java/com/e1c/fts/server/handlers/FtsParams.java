/*
 * Static helpers that read search-handler options from a request URI's function map and
 * query-parameter map, turning each into a typed value with a fallback when the option is absent
 * or unparseable. Most read the first argument of one named function, sometimes under several
 * alternative names. A few readers (regexes, invert, indices) consult both maps. Nested classes
 * group the readers for dictionary, info, change-log and reindex requests, and no state is kept
 * between calls.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.FirstNotNull;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUri;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.IUriQueryMap;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.text.Base64Type;
import com.e1c.base.text.parsers.ParsedFunc;
import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;
import com.e1c.core.collection.En;
import com.e1c.core.text.Base64Text;
import com.e1c.core.text.Str;
import com.e1c.core.text.parsers.Parser;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.dictionaries.FtsSynonymCompositionMode;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.model.FtsBaseSearchQuery;
import com.e1c.fts.api.model.FtsEvent;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.storage.FinishReindexFlags;
import com.e1c.fts.client.convert.ConvertersForChangeLog;
import com.e1c.meta.ReturnNull;

public class FtsParams {

	public static String dbName(IUriFuncMap funcs) {
		// Either "src" or "db" names the database; when neither is present the result is an empty
		// string rather than null, which the root handler's logger lookup checks for.
		String id = funcs.getArg(0, "src", "db");
		return id != null ? id : "";
	}

	public static String dbName(IBaseHttpRequest req) {
		return dbName(req.getUri().getFunctionMap());
	}

	public static boolean isDocset(IUriFuncMap funcs) {
		return funcs.getFunc("docset") != null;
	}

	public static boolean isDeltaIndex(IUriFuncMap funcs) {
		return funcs.getFunc("delta") != null;
	}

	public static boolean isFile(IUriFuncMap funcs) {
		return funcs.getFunc("file") != null;
	}

	public static int skip(IUriFuncMap funcs) {
		// Falls back to -1 when the argument is missing or not an integer; take uses the same
		// fallback.
		return funcs.getArg("skip", 0, Parser.of(-1));
	}

	public static Duration searchTimeout(IUriFuncMap funcs) {
		// A missing, zero or negative value gives Duration.ZERO; for example timeout(2500) gives
		// 2500 ms.
		long v = funcs.getArg("timeout", 0, Parser.of(0L));
		if (v <= 0) {
			return Duration.ZERO;
		}
		return Duration.ofMillis(v);
	}

	public static FtsTokenizer tokenizer(IUriFuncMap funcs) {
		return FtsTokenizer.fromName(funcs.getArg("tokenizer", 0, Parser.of("")));
	}

	public static String customDbPath(IUriFuncMap funcs) {
		// The path travels Base64Url-encoded and is decoded only when non-empty, so an absent
		// argument stays an empty string.
		String text = funcs.getArg("path", 0, Parser.of(""));
		if (!text.isEmpty()) {
			text = Base64Text.decode(text, Base64Type.Base64Url);
		}
		return text;
	}

	public static boolean strictSearch(IUriFuncMap funcs) {
		return funcs.getArg("strict", 0, Parser.of(true));
	}

	@ReturnNull
	public static String locale(IUriFuncMap funcs) {
		// Returns null when none of the three aliases is present, which is distinct from the empty
		// string produced for "-" or "_".
		String code = funcs.getArg(0, "loc", "lang", "locale");
		if (code != null) {
			/* A single "-" or "_" means an empty locale */
			if (code.length() == 1 && ("-".equals(code) || "_".equals(code))) {
				code = "";
			}
		}
		return code;
	}

	/**
	 * A missing or unrecognised mode name falls back to UseCommonWithCustom, whereas the static
	 * variant below falls back to UseOnlyCustom.
	 */
	protected static FtsSynonymCompositionMode dynamicSynonymsMode(IUriFuncMap funcs, String... names) {
		String modeName = funcs.getArg(0, names);
		if (modeName == null) {
			return FtsSynonymCompositionMode.UseCommonWithCustom;
		}

		FtsSynonymCompositionMode mode = FtsSynonymCompositionMode.fromName(modeName);
		if (mode == null) {
			mode = FtsSynonymCompositionMode.UseCommonWithCustom;
		}
		return mode;
	}

	protected static FtsSynonymCompositionMode staticSynonymsMode(IUriFuncMap funcs, String... names) {
		String modeName = funcs.getArg(0, names);
		if (modeName == null) {
			return FtsSynonymCompositionMode.UseOnlyCustom;
		}
		FtsSynonymCompositionMode mode = FtsSynonymCompositionMode.fromName(modeName);
		if (mode == null) {
			mode = FtsSynonymCompositionMode.UseOnlyCustom;
		}
		return mode;
	}

	public static FtsSynonymCompositionMode dynamicSynonyms(IUriFuncMap funcs) {
		return dynamicSynonymsMode(funcs, "dynamicSynonyms", "dynSynonyms");
	}

	public static FtsSynonymCompositionMode staticSynonyms(IUriFuncMap funcs) {
		return staticSynonymsMode(funcs, "staticSynonyms", "statSynonyms");
	}

	public static int take(IUriFuncMap funcs) {
		return funcs.getArg("take", 0, Parser.of(-1));
	}

	public static int overflow(IUriFuncMap funcs) {
		return funcs.getArg("overflow", 0, Parser.of(0));
	}

	public static String scope(IUriQueryMap params) {
		// The "scope" parameter wins; "s" is read lazily only when "scope" is absent and defaults
		// to an empty string, so the result is never null in that branch.
		return FirstNotNull.of(
				params.get("scope"),
				() -> params.get("s", Parser.of(""))
		);
	}

	public static String query(IUriQueryMap params) {
		return FirstNotNull.of(
				params.get("query"),
				() -> params.get("q", Parser.of(""))
		);
	}

	/**
	 * Gives three results: null when neither "titles" nor "title" is present, true when present
	 * without arguments, and otherwise false only for a first argument of "false" or "0"; for
	 * example titles(no) gives true.
	 */
	public static Boolean titles(IUriFuncMap funcs) {
		ParsedFunc titles = funcs.getFunc("titles");
		if (titles == null) {
			titles = funcs.getFunc("title");
		}
		if (titles == null) {
			return null;
		}

		if (titles.value.funcArgs.knownSize() == 0) {
			return true;
		}

		String s = titles.value.funcArgs.get(0);

		return !"false".equals(s) && !"0".equals(s);
	}

	public static String indexName(IUriFuncMap funcs) {
		return funcs.getArg("idx", 0, Parser.of(""));
	}

	public static String recipient(IUriFuncMap funcs) {
		String text = funcs.getArg("recipient", 0, Parser.of(""));
		if (!text.isEmpty()) {
			text = Base64Text.decode(text, Base64Type.Base64Url);
		}
		return text;
	}

	/**
	 * With no "frags" or "frag" arguments, fragments are on. An empty first argument, or "0", "no"
	 * or "skip", turns them off and returns before the second argument is read. For example
	 * frags(200,3) sets fragmentSize 200 and maxNumFragments 3. An unrecognised non-numeric first
	 * argument leaves needFragments unchanged, but a second argument is still applied.
	 */
	public static void setFrags(IUriFuncMap funcs, FtsBaseSearchQuery baseQuery) {
		IReadList<String> fragArgs = funcs.getArgs("frags");
		if (fragArgs.isEmpty()) {
			fragArgs = funcs.getArgs("frag");
		}

		if (fragArgs.isEmpty()) {
			/* Default behavior */
			baseQuery.needFragments = true;
			return;
		}

		String firstArg = fragArgs.get(0).toLowerCase();

		if (firstArg.isEmpty()) {
			baseQuery.needFragments = false;
			return;
		}
		else if (firstArg.equals("0") || firstArg.equals("no") || firstArg.equals("skip")) {
			baseQuery.needFragments = false;
			return;
		}
		else if (firstArg.equals("short") || firstArg.equals("yes")) {
			baseQuery.needFragments = true;
		}
		else if (firstArg.equals("long")) {
			baseQuery.needFragments = true;
			// Triples whatever fragment size the options returned by initFragmentOpt currently
			// hold.
			baseQuery.initFragmentOpt().fragmentSize *= 3;
		}
		else {
			/* Try parse as single integer */
			int fragSize = tryParseInt(fragArgs, 0);
			if (fragSize > 0) {
				baseQuery.needFragments = true;
				baseQuery.initFragmentOpt().fragmentSize = fragSize;
			}
		}

		int numFrags = tryParseInt(fragArgs, 1);

		if (numFrags > 0) {
			baseQuery.initFragmentOpt().maxNumFragments = numFrags;
		}
	}

	/**
	 * Returns -1 both when the index is past the known size and when the text is not an integer,
	 * so callers treat only values above zero as given.
	 */
	protected static int tryParseInt(IReadList<String> args, int iArg) {
		if (iArg >= args.knownSize()) {
			return -1;
		}

		return Parser.IntParser.tryParse(args.get(iArg), -1);
	}

	public static FtsEvent event(IUriFuncMap funcs) {
		// Defaults to "update" and lower-cases the text before lookup, so "UPDATE" and "update"
		// map to the same event.
		String sEvent = funcs.getArg("event", 0, Parser.of("update"));
		return FtsEvent.fromText(sEvent.toLowerCase());
	}

	public static boolean regexes(IUri uri) {
		IUriFuncMap funcs = uri.getFunctionMap();
		IUriQueryMap params = uri.getQueryParamsMap();

		// Only presence matters: the flag is true whether regex is a path function or a query
		// parameter, whatever its value.
		return funcs.getFunc("regex") != null
				|| params.get("regex") != null;
	}

	public static boolean invert(IUri uri) {
		IUriFuncMap funcs = uri.getFunctionMap();
		IUriQueryMap params = uri.getQueryParamsMap();

		return funcs.getFunc("invert") != null
				|| params.get("invert") != null;
	}

	/**
	 * Function arguments take priority. Otherwise the "indices" query parameter is split on ',' or
	 * '|' and each piece is trimmed, so "a, b|c" gives a, b and c.
	 */
	public static IReadList<String> indices(IUri uri) {
		IUriFuncMap funcs = uri.getFunctionMap();
		IUriQueryMap params = uri.getQueryParamsMap();

		IReadList<String> indices = funcs.getArgs("indices");

		if (indices.isEmpty()) {
			ILineList<String> idxs = Str.split(
					params.get("indices", Parser.of("")),
					c -> c == ',' || c == '|'
			);

			for (int i = 0; i < idxs.size(); i++) {
				idxs.set(i, idxs.get(i).trim());
			}

			indices = idxs;
		}

		return indices;
	}

	/**
	 * A null filter means no index restriction. The regex and invert flags are only read when at
	 * least one index name was given.
	 */
	public static FtsIndexFilter indexFilter(IUri uri) {
		IReadList<String> indices = indices(uri);
		if (indices.isEmpty()) {
			return null;
		}

		FtsIndexFilter filter = new FtsIndexFilter();

		filter.hasPatterns = regexes(uri);
		filter.inverted = invert(uri);

		En.addAll(filter.names, indices);

		return filter;
	}

	public static MimeType view(IBaseHttpRequest request) {
		return view(request.getUri().getFunctionMap());
	}

	/**
	 * Matching is case-insensitive, and every value other than "html" yields XML.
	 */
	public static MimeType view(IUriFuncMap funcs) {
		String view = funcs.getArg("view", 0, Parser.of("xml")).toLowerCase();
		switch (view) {
			case "xml":
			case "":
				return MimeType.Text_Xml;
			case "html":
				return MimeType.Text_Html;
			default:
				return MimeType.Text_Xml;
		}
	}

	public static class Dict {

		public static String synonym(IUri uri) {
			return FirstNotNull.of(
					uri.getQueryParamsMap().get("synonym"),
					() -> ""
			);
		}

		public static FtsSynonymDictionaryType type(IUri uri) {
			// After lower-casing, any value starting with "static", such as "StaticList", selects
			// Static; all other values, including a missing one, select Dynamic.
			String strType = uri.getFunctionMap().getArg("type", 0, Parser.of("dynamic")).toLowerCase();
			if (strType.startsWith("static")) {
				return FtsSynonymDictionaryType.Static;
			}
			return FtsSynonymDictionaryType.Dynamic;
		}

	}

	public static class Info {

		public static int numTerms(IUri uri) {
			// Defaults to 300 terms, and field below defaults to "content".
			return uri.getFunctionMap().getArg("terms", 0, Parser.of(300));
		}

		public static String field(IUri uri) {
			return uri.getFunctionMap().getArg("field", 0, Parser.of("content"));
		}

	}

	public static class ChangeLog {

		@ReturnNull
		public static IDateTime dtFrom(IUriFuncMap funcs) {
			// An empty or missing bound gives null, meaning no limit on that side; non-empty text
			// goes through the change-log date converter, and dtTo behaves the same way.
			String s = funcs.getArg("from", 0, Parser.of(""));

			return s.isEmpty() ? null : ConvertersForChangeLog.DateTimeFromText.convert(s);
		}

		@ReturnNull
		public static IDateTime dtTo(IUriFuncMap funcs) {
			String s = funcs.getArg("to", 0, Parser.of(""));

			return s.isEmpty() ? null : ConvertersForChangeLog.DateTimeFromText.convert(s);
		}

		public static int readMaxCount(IUriFuncMap funcs) {
			// Three aliases are accepted with a default of 10000, and the boxed value is unboxed
			// on return.
			return funcs.getArg(0, Parser.of(10000), "max", "readMaxCount", "maxCount");
		}

		@ReturnNull
		public static IDateTime commitPoint(IUriFuncMap funcs) {
			String p = funcs.getArg(0, "point", "commitPoint");

			return p == null || p.isEmpty() ? null : ConvertersForChangeLog.DateTimeFromText.convert(p);
		}

		@ReturnNull
		public static String typeRegex(IUri uri) {
			// The pattern travels Base64Url-encoded; a missing or empty value gives null instead
			// of being decoded.
			String p = uri.getFunctionMap().getArg(0, "type", "typeRegex", "regex");

			return p == null || p.isEmpty() ? null : Base64Text.decode(p, Base64Type.Base64Url);
		}

	}

	public static class Reindex {

		public static boolean start(IUriFuncMap funcs) {
			return funcs.getFunc("start") != null;
		}

		@ReturnNull
		public static FinishReindexFlags finish(IUriFuncMap funcs) {
			// Returns null when neither "finish" nor "stop" is present. Otherwise it starts from
			// None and adds MakeBackup when any argument equals "backup", as in finish(backup).
			FinishReindexFlags flags = FinishReindexFlags.None;

			ParsedFunc func = funcs.getFunc("finish");

			if (func == null) {
				func = funcs.getFunc("stop");
			}

			if (func == null) {
				return null;
			}

			if (func.value.funcArgs.contains("backup")) {
				flags = flags.or(FinishReindexFlags.MakeBackup);
			}

			return flags;
		}

	}

}
