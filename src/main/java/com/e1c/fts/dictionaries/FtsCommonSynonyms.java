/*
 * Caches shared synonym dictionaries per dictionary type, keyed by the tokenizer and query
 * language taken from a loader's selected settings. A lookup first tries an XML file named after
 * the language in a synonyms folder found under the root folders, then falls back to a bundled
 * resource. When the result is writable, it is marked as a common dictionary. Folder search is
 * deferred through Lazy, and cache entries are created inside ConcurrentHashMap.compute. Parsing
 * itself is handed back to the loader passed in, so the dictionary is built with that loader's
 * analyzers.
 */
package com.e1c.fts.dictionaries;

import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.id.IId;
import com.e1c.base.locale.LangCode;
import com.e1c.base.resources.IResource;
import com.e1c.core.Lazy;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.io.Io;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.core.IFtsDbSelectedSettings;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.FtsWhoseDictionary;
import com.e1c.fts.api.dictionaries.IFtsCommonSynonyms;
import com.e1c.fts.api.dictionaries.IFtsDbSynonymsLoader;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.dictionaries.IWordSynonymsWriter;
import com.e1c.fts.resources.FtsDictFiles;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** Общие словари синонимов для FTS. <br>
 * Идентификация осуществляется по токенизатору, языку запроса и типу словаря. */
@Threadsafe
public class FtsCommonSynonyms implements IFtsCommonSynonyms {
	/**
	 * Search order for synonym folders; the constructor rejects an empty list, which is what lets
	 * findFolder fall back to the first entry safely.
	 */
	protected IReadList<String> rootFolders;

	/**
	 * Folders are resolved on first use rather than in the constructor.
	 */
	protected Lazy<String> dynamicSynonymsFolder = Lazy.of(this::findDynamicSynonymsFolder);
	protected Lazy<String> staticSynonymsFolder = Lazy.of(this::findStaticSynonymsFolder);

	/**
	 * One cache per dictionary type, chosen by selectMap.
	 */
	protected Map<Key, IWordSynonymsReader> dynamicSynonyms = new ConcurrentHashMap<>();
	protected Map<Key, IWordSynonymsReader> staticSynonyms = new ConcurrentHashMap<>();

	public FtsCommonSynonyms(IReadList<String> rootFolders) {
		if (rootFolders.isEmpty()) {
			throw new IllegalArgumentException(""); //!localize
		}

		this.rootFolders = rootFolders;
	}

	@Override
	public IWordSynonymsReader tryGetSynonyms(FtsSynonymDictionaryType type, IFtsDbSynonymsLoader loader) {

		IFtsDbSelectedSettings settings = loader.getSelectedSettings();
		Key key = new Key(settings.getTokenizer(), settings.getLanguageForQuery());

		Map<Key, IWordSynonymsReader> dict = selectMap(type);
		// compute runs the loading for a key atomically, so concurrent callers for the same
		// tokenizer and language do not load twice; if both sources yield null, compute stores
		// nothing and the next call tries again.
		return dict.compute(key, (k, v) -> {
			if (v == null) {
				v = tryLoadSynonymsFromDb(type, loader);
				if (v == null) {
					v = tryLoadSynonymsFromResources(type, loader);
				}

				// Only writable dictionaries can be tagged, and the tag is applied once, when the
				// entry is first created.
				if (v instanceof IWordSynonymsWriter) {
					((IWordSynonymsWriter) v).whoseDict(FtsWhoseDictionary.Common);
				}
			}

			return v;
		});
	}

	protected IWordSynonymsReader tryLoadSynonymsFromDb(FtsSynonymDictionaryType type, IFtsDbSynonymsLoader loader) {
		LangCode lang = loader.getSelectedSettings().getLanguageForQuery();
		// For example, a language code of ru gives synonyms-ru.xml inside the dynamic or static
		// folder chosen by type.
		String path = Fn.buildPath(getSynonymsFolder(type), "synonyms-" + lang.code + ".xml"); //! внятное название файла
		if (!Fs.fileExists(path))
			return null;

		return loader.loadSynonyms(path);
	}

	protected IWordSynonymsReader tryLoadSynonymsFromResources(FtsSynonymDictionaryType type, IFtsDbSynonymsLoader loader) {
		FtsDictFiles files = new FtsDictFiles();
		IResource resource = files.getSynonyms(type, loader.getSelectedSettings().getLanguageForQuery());
		if (!resource.exists())
			return null;

		// The stream is closed here once loadSynonyms returns; IOException is rethrown unchecked.
		try (InputStream is = resource.openStream()) {
			return loader.loadSynonyms(Io.tryWrapToBufferedStream(is));
		} catch (IOException e) {
			throw UncheckedError.wrapError(e);
		}
	}

	//-------------------------------------------------------
	//Поиск директории со словарями синонимов.

	protected String findDynamicSynonymsFolder() {
		return findFolder("dynamic-synonyms");
	}
	protected String findStaticSynonymsFolder() {
		return findFolder("static-synonyms");
	}

	/**
	 * Returns the first root whose named subfolder exists; if none does, the path under the first
	 * root is returned anyway, so the later file check simply finds no file.
	 */
	protected String findFolder(String name) {
		int size = rootFolders.knownSize();
		for (int i=0; i<size; i++) {
			String rootFolder = rootFolders.get(i);
			String path = Fn.buildPath(rootFolder, name);
			if (Fs.folderExists(path))
				return path;
		}

		return Fn.buildPath(rootFolders.get(0), name);
	}

	public String getSynonymsFolder(FtsSynonymDictionaryType type) {

		// Any type other than Static uses the dynamic folder.
		switch (type) {
			case Dynamic: return dynamicSynonymsFolder.get();
			case Static: return staticSynonymsFolder.get();
			default: return dynamicSynonymsFolder.get();
		}
	}

	protected Map<Key, IWordSynonymsReader> selectMap(FtsSynonymDictionaryType type) {
		// Mirrors getSynonymsFolder: anything other than Static maps to the dynamic cache.
		switch (type) {
			case Dynamic: return dynamicSynonyms;
			case Static: return staticSynonyms;
			default: return dynamicSynonyms;
		}
	}

	/** Ключ для поиска словаря. */
	protected static class Key implements IId {
		protected final FtsTokenizer tokenizer;
		protected final LangCode lang;

		public Key(FtsTokenizer tokenizer, LangCode lang) {
			this.lang = lang;
			this.tokenizer = tokenizer;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Key key = (Key) o;
			// The tokenizer is compared by reference while the language uses equals; hashCode
			// covers both fields, consistent with this.
			return tokenizer == key.tokenizer && lang.equals(key.lang);
		}

		@Override public int hashCode() {
			return Objects.hash(tokenizer, lang);
		}
	}
}
