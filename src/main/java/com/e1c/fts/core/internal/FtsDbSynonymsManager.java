/*
 * Keeps the dynamic and static synonym dictionaries applied to a database and stores their files
 * on disk. The file path for each dictionary type comes from the loader's file info. Loading asks
 * the loader for a reader, stores it in the matching volatile field and passes a dynamic one to the
 * onAccept callback. Saving and adding write a whole enumeration through writeSynonymsToFile, which goes
 * through a temp file in the target folder. Loads, reads, saves and adds run under syncRoot, while
 * the getters read the volatile fields without the lock.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.funcs.Consumer;
import com.e1c.core.collection.EnumConcatenated;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.dictionaries.FtsSynonymCompositionMode;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.FtsSynonyms;
import com.e1c.fts.api.dictionaries.IFtsDbSynonymsLoaderEx;
import com.e1c.fts.api.dictionaries.IFtsDbSynonymsManager;
import com.e1c.fts.api.dictionaries.IFtsSynonymEnumeration;
import com.e1c.fts.api.dictionaries.IOnAcceptDynamicSynonyms;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.dictionaries.Synonym;
import com.e1c.fts.api.serialization.IFtsSynonymsReader;
import com.e1c.fts.api.serialization.IFtsSynonymsWriter;
import com.e1c.meta.ReturnNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

public class FtsDbSynonymsManager implements IFtsDbSynonymsManager
{
	protected final IFtsSynonymsWriter synonymsWriter;
	protected final IFtsSynonymsReader synonymsReader;
	protected final IFtsDbSynonymsLoaderEx synonymsLoader;
	protected final FtsDbParams dbParams;
	protected final IOnAcceptDynamicSynonyms onAccept;

	/**
	 * Java monitors are reentrant, so a method already holding this lock, such as addSynonyms, can
	 * call saveSynonyms.
	 */
	protected final Object syncRoot = new Object();

	/**
	 * Null until a dynamic dictionary has been applied; volatile so the lock-free getter and
	 * hasSynonyms see the latest reader.
	 */
	protected volatile IWordSynonymsReader dynamicDict = null;
	protected volatile IWordSynonymsReader staticDict = null;

	public FtsDbSynonymsManager(IFtsDbSynonymsLoaderEx synonymsLoader, IFtsSynonymsReader synonymsReader,
		        IFtsSynonymsWriter synonymsWriter, FtsDbParams dbParams, IOnAcceptDynamicSynonyms onAccept)
	{
		this.synonymsLoader = Objects.requireNonNull(synonymsLoader);
		this.synonymsWriter = Objects.requireNonNull(synonymsWriter);
		this.synonymsReader = Objects.requireNonNull(synonymsReader);
		this.dbParams = Objects.requireNonNull(dbParams);
		this.onAccept = Objects.requireNonNull(onAccept);
	}

	@Override
	@ReturnNull
	public IWordSynonymsReader getAppliedDynamicSynonyms()
	{
		return dynamicDict;
	}

	@ReturnNull
	@Override
	public IWordSynonymsReader getAppliedStaticSynonyms()
	{
		return staticDict;
	}

	/**
	 * An applied in-memory dictionary decides by its owner kind: true only for Custom or
	 * CommonWithCustom, so an applied Common dictionary gives false even if a file exists. The
	 * file check is reached only when no dictionary of that type is applied.
	 */
	@Override
	public boolean hasSynonyms(FtsSynonymDictionaryType type)
	{
		if (type == FtsSynonymDictionaryType.Dynamic)
		{
			if (dynamicDict != null)
			{
				switch (dynamicDict.whoseDict())
				{
				case Unknown:
				case Common:
					return false;
				case Custom:
				case CommonWithCustom:
					return true;
				default:
					return false;
				}
			}
		}
		else
		{
			if (type == FtsSynonymDictionaryType.Static)
			{
				if (staticDict != null)
				{
					switch (staticDict.whoseDict())
					{
					case Unknown:
					case Common:
						return false;
					case Custom:
					case CommonWithCustom:
						return true;
					default:
						return false;
					}
				}
			}
		}

		// Словарь в памяти не задан: проверяем наличие файла на диске.
		String path = synonymsLoader.getSynonymFilesInfo().getSynonymsFilePath(type);
		return Fs.fileExists(path);
	}

	/**
	 * Returns false when the loader yields null. A Dynamic type reaches onApplyDynamicSynonyms,
	 * a Static one is stored as the static dictionary; both return true.
	 */
	@Override
	public boolean loadAndApplySynonyms(FtsSynonymCompositionMode composition, FtsSynonymDictionaryType type)
	{
		synchronized (syncRoot)
		{
			IWordSynonymsReader synonyms = synonymsLoader.tryLoadSynonyms(composition, type);
			if (synonyms == null)
				return false;

			if (type == FtsSynonymDictionaryType.Dynamic)
			{
				onApplyDynamicSynonyms(synonyms, composition, type);
				return true;
			}
			if (type == FtsSynonymDictionaryType.Static)
			{
				staticDict = synonyms;
				return true;
			}

			return false;
		}
	}

	/**
	 * Stores the reader before notifying onAccept, so a callback that calls the getters already
	 * sees the new reader.
	 */
	protected void onApplyDynamicSynonyms(IWordSynonymsReader synonyms, FtsSynonymCompositionMode composition, FtsSynonymDictionaryType type)
	{
		if (type == FtsSynonymDictionaryType.Dynamic)
		{
			dynamicDict = synonyms;
		} else
		{
			staticDict = synonyms;
		}

		onAccept.accept(synonyms);
	}

	/**
	 * Takes the composition mode configured in dbParams for the type; the nested synchronized
	 * block re-enters the same monitor.
	 */
	@Override
	public boolean loadAndApplySynonyms(FtsSynonymDictionaryType type)
	{
		synchronized (syncRoot)
		{
			if (type == FtsSynonymDictionaryType.Dynamic)
				return loadAndApplySynonyms(dbParams.dynamicSynonyms, type);

			if (type == FtsSynonymDictionaryType.Static)
				return loadAndApplySynonyms(dbParams.staticSynonyms, type);

			return false;
		}
	}

	@Override
	public FtsSynonymDictionaryType saveSynonyms(IFtsSynonymEnumeration synonyms)
	{
		synchronized (syncRoot)
		{
			// Запоминаем тип синонимов до записи.
			FtsSynonymDictionaryType type = synonyms.getDictionaryType();

			// writeSynonymsToFile closes the enumeration in its finally block, so the type has to
			// be read before this call.
			writeSynonymsToFile(synonyms);
			return type;
		}
	}

	@Override
	public boolean readSynonyms(FtsSynonymDictionaryType type, Consumer<IFtsSynonymEnumeration> consumer)
	{
		// The enumeration parsed from the file is closed as soon as the consumer returns or
		// throws, so the consumer must not keep it.
		return readSynonymsFile(type, is -> {
			try (IFtsSynonymEnumeration en = synonymsReader.readSynonyms(is))
			{
				consumer.accept(en);
			}
		});
	}

	/* Возвращает false, если указанный файла не существует. */
	protected boolean readSynonymsFile(FtsSynonymDictionaryType type, Consumer<InputStream> consumer)
	{
		synchronized (syncRoot)
		{
			String filePath = synonymsLoader.getSynonymFilesInfo().getSynonymsFilePath(type);
			if (!Fs.fileExists(filePath))
				return false;

			try (InputStream is = new FileInputStream(filePath))
			{
				consumer.accept(new BufferedInputStream(is));
				return true;
			} catch (FileNotFoundException e)
			{
				// Covers the file vanishing between the existence check and the open: this is
				// treated as a missing file, not as an error.
				return false;
			} catch (IOException e)
			{
				throw UncheckedError.wrapError(e);
			} catch (Exception e)
			{
				throw UncheckedError.wrapError(e);
			}
		}
	}

	@Override
	public FtsSynonymDictionaryType addSynonyms(IFtsSynonymEnumeration synonyms)
	{
		synchronized (syncRoot)
		{
			FtsSynonymDictionaryType type = synonyms.getDictionaryType();
			String path = synonymsLoader.getSynonymFilesInfo().getSynonymsFilePath(type);
			// With no existing file, adding is the same as saving the new entries as the whole
			// dictionary.
			if (!Fs.fileExists(path))
				return saveSynonyms(synonyms);

			try (InputStream is = new FileInputStream(path);
				        IFtsSynonymEnumeration dict = synonymsReader.readSynonyms(is);
				        CloseableEnumeration<List<Synonym>> both = new EnumConcatenated<>(dict, synonyms))
			{
				// Existing entries come first and the new ones follow. The combined enumeration is
				// written to a temp file, which then replaces the file this method is still
				// reading.
				saveSynonyms(FtsSynonyms.wrap(type, both));
				return type;
			} catch (FileNotFoundException e)
			{
				throw com.e1c.base.exception.FileNotFoundException.notFound(path);
			} catch (IOException e)
			{
				throw UncheckedError.wrapError(e);
			}
		}
	}

	@Override
	public FtsSynonymDictionaryType saveSynonyms(InputStream stream)
	{
		synchronized (syncRoot)
		{
			IFtsSynonymEnumeration synonyms = synonymsReader.readSynonyms(stream);
			FtsSynonymDictionaryType type = synonyms.getDictionaryType();

			writeSynonymsToFile(synonyms);
			return type;
		}
	}

	protected void writeSynonymsToFile(IFtsSynonymEnumeration synonyms)
	{
		String filePath = synonymsLoader.getSynonymFilesInfo().getSynonymsFilePath(synonyms.getDictionaryType());

		String parentPath = Fn.getParentFolder(filePath);
		// The temp file is created in the target's own folder so that replaceFile can swap names
		// within one folder.
		Fs.createPath(parentPath);

		String tempPath = Fs.createTempFile("syn", ".xml", parentPath);

		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tempPath)))
		{
			synonymsWriter.writeSynonyms(os, synonyms);
			os.flush();
		} catch (IOException e)
		{
			// Deletes the partial temp file. If the delete fails, that failure is attached as
			// suppressed, so the IOException stays the primary cause.
			RuntimeException wrap = UncheckedError.wrapError(e);
			try
			{
				Fs.deleteFile(tempPath);
			} catch (Throwable t)
			{
				wrap.addSuppressed(t);
			}
			throw wrap;
		} finally
		{
			// Runs on every path, so callers must not use the enumeration after this method.
			synonyms.close();
		}

		String newName = Fn.getFileName(tempPath);
		String oldName = Fn.getFileName(filePath);

		// Reached only after a complete write: the temp file newName takes the place of oldName in
		// parentPath.
		Fs.replaceFile(parentPath, oldName, newName);
	}
}
