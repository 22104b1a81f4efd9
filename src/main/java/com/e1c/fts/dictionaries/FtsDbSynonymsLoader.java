/*
 * Loads a database's synonym dictionaries and combines them as the composition mode asks. A
 * dictionary can be the database's own custom XML file or a shared one obtained from
 * IFtsCommonSynonyms. Parsing turns each synonym group read from XML into entries of a
 * WordSynonymsMap built on the default query analyzer. The shared cache calls back into this
 * loader for its selected settings and for parsing, so both sides use the same settings and
 * analyzers. Custom files are read again on every call, while common ones are cached by the shared
 * object.
 */
package com.e1c.fts.dictionaries;

import com.e1c.base.exception.UncheckedError;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.core.IFtsDbSelectedSettings;
import com.e1c.fts.api.dictionaries.FtsSynonymCompositionMode;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.FtsWhoseDictionary;
import com.e1c.fts.api.dictionaries.IFtsCommonSynonyms;
import com.e1c.fts.api.dictionaries.IFtsDbSynonymsLoaderEx;
import com.e1c.fts.api.dictionaries.IFtsSynonymEnumeration;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.dictionaries.IWordSynonymsWriter;
import com.e1c.fts.api.dictionaries.Synonym;
import com.e1c.fts.api.serialization.IFtsSynonymsReader;
import com.e1c.fts.api.storage.IFtsDbSynonymFilesInfo;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.lucene.analysis.api.IAnalyzerMap;
import com.e1c.lucene.query.WordSynonymsComposition;
import com.e1c.lucene.query.WordSynonymsMap;
import com.e1c.lucene.text.TermReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;

public class FtsDbSynonymsLoader implements IFtsDbSynonymsLoaderEx {

	protected final IAnalyzerMap analyzers;
	protected final IFtsSynonymsReader reader;

	/**
	 * A supplier, so the shared dictionaries are fetched only when a mode needs them;
	 * UseOnlyCustom never calls it.
	 */
	protected final Supplier<IFtsCommonSynonyms> commonSynonyms;
	protected final IFtsDbSelectedSettings settings;
	protected final IFtsDbSynonymFilesInfo filesInfo;

	public FtsDbSynonymsLoader(IAnalyzerMap analyzers, IFtsSynonymsReader reader,
			IFtsDbSelectedSettings settings, Supplier<IFtsCommonSynonyms> commonSynonyms, IFtsDbSynonymFilesInfo filesInfo) {

		this.analyzers = Objects.requireNonNull(analyzers);
		this.reader = Objects.requireNonNull(reader);
		this.settings = Objects.requireNonNull(settings);
		this.commonSynonyms = Objects.requireNonNull(commonSynonyms);
		this.filesInfo = Objects.requireNonNull(filesInfo);
	}

	@Override public IFtsDbSelectedSettings getSelectedSettings() {
		return settings;
	}

	@Override public IFtsDbSynonymFilesInfo getSynonymFilesInfo() {
		return filesInfo;
	}

	@Override public IWordSynonymsReader tryLoadSynonyms(FtsSynonymCompositionMode composition, FtsSynonymDictionaryType type) {

		// Any mode without a case here falls through to return null.
		switch (composition) {
			case UseOnlyCommon: {
				return commonSynonyms.get().tryGetSynonyms(type, this);
			}
			case UseCommonWithCustom: {
				IWordSynonymsReader common = commonSynonyms.get().tryGetSynonyms(type, this);
				IWordSynonymsReader custom = tryLoadSynonyms(type);
				// With both present they are joined with the custom dictionary as the first
				// argument; otherwise whichever one exists is returned, or null if neither.
				if (common != null && custom != null) {
					return new WordSynonymsComposition(custom, common); // берем из своих
				} else if (custom != null) {
					return custom;
				} else {
					return common;
				}
			}
			case UseOnlyCustom: {
				return tryLoadSynonyms(type);
			}
			// Unlike UseCommonWithCustom, the common dictionary is consulted only when no custom
			// file exists.
			case UseCustomOrCommon: {
				IWordSynonymsReader dict = tryLoadSynonyms(type);
				if (dict != null)
					return dict;
				return commonSynonyms.get().tryGetSynonyms(type, this);
			}
		}
		return null;
	}

	@Override public IWordSynonymsReader loadSynonyms(InputStream xmlFileStream) {

		WordSynonymsMap map = createWordSynonymsMap();

		// The enumeration is closed by try-with-resources, but the input stream is not closed
		// here; whoever opened it closes it.
		try (IFtsSynonymEnumeration dict = reader.readSynonyms(xmlFileStream)) {

			while (dict.hasMoreElements()) {
				List<Synonym> group = dict.nextElement();
				// Each group read from the XML is passed whole to joinSynonyms, with words
				// converted by toString.
				map.joinSynonyms(group, word -> word.toString());
			}
		}
		return map;
	}

	@Override public IWordSynonymsReader loadSynonyms(String xmlFilePath) {

		try (InputStream is = new FileInputStream(xmlFilePath)) {
			return loadSynonyms(is);
		} catch (FileNotFoundException ex) {
			// A missing file is reported through the library's not-found exception carrying the
			// path; other IO errors are wrapped unchecked.
			throw com.e1c.base.exception.FileNotFoundException.notFound(xmlFilePath);
		} catch (IOException ex) {
			throw UncheckedError.wrapError(ex);
		}
	}

	/** Попытка загрузки словаря пользователя. */
	protected IWordSynonymsReader tryLoadSynonyms(FtsSynonymDictionaryType type) {

		String path = filesInfo.getSynonymsFilePath(type);

		// No file means no custom dictionary, signalled by null to the composition logic in
		// tryLoadSynonyms above.
		if (Fs.fileExists(path)) {
			IWordSynonymsReader dict = loadSynonyms(path);
			if (dict instanceof IWordSynonymsWriter)
				((IWordSynonymsWriter) dict).whoseDict(FtsWhoseDictionary.Custom);
			return dict;
		}

		return null;
	}

	//!query-analyzer
	protected WordSynonymsMap createWordSynonymsMap() {
		// Synonym terms are read through the default analyzer for the Query flag.
		Analyzer analyzer = analyzers.getDefaultAnalyzer(AnalyzerFlags.Query);
		TermReader termReader = new TermReader(analyzer);
		return new WordSynonymsMap(termReader);
	}
}
