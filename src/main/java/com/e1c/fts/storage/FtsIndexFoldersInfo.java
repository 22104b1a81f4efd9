/*
 * Resolves the paths that make up one index's folder tree under a lazily supplied index folder:
 * the lock file, meta/schemas, backup, and the data folders named "index_" plus a formatted
 * timestamp. listDataFolders scans the index folder, parses each name back to a date and sorts by
 * it, so the earliest folder is the active index and the second, if any, is the new one.
 * checkIndexFolders turns a third folder into an error. The listing, lookup and creation methods
 * that use listDataFolders all hold indexDataSync, so within this instance a scan and the folder
 * creation based on it are not interleaved.
 */
package com.e1c.fts.storage;

import com.e1c.base.IKeyValue;
import com.e1c.base.KeyValue;
import com.e1c.base.MaybeNew;
import com.e1c.base.exception.FolderNotFoundException;
import com.e1c.base.io.ICompoundPath;
import com.e1c.base.time.IDateTime;
import com.e1c.core.io.CompoundPath;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Str;
import com.e1c.core.time.DateFormat_Iso8601;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.exception.FtsIndexStateException;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.meta.ReturnNull;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * {@link IFtsIndexFoldersInfo Поставщик информации о структуре папок индекса}.<br/>
 *     Структура папки индекса:<br/>
 *     <pre>
 *     |-lock             [Блокировочный файл].
 *     |--index_...       [Папка с данными активного индекса].
 *     |--index_...       [Папка с данными нового индекса, если он есть].
 *     |--meta
 *     ---|--schemas      [Папка со схемами].
 *     |--backup          [Папка с бэкапами индекса].
 *     </pre>
 */
public class FtsIndexFoldersInfo implements IFtsIndexFoldersInfo {

    /**
     * Monitor taken by every method that calls listDataFolders. getOrMakeNewIndexFolder calls the
     * other locked methods while holding it, which works because Java monitors are reentrant.
     */
    protected final Object indexDataSync = new Object();

    /**
     * {@link String Папка индексируемой базы}.
     */
    protected final String dbFolder;
    /** {@link Supplier Папка журналов}. */
    protected final Supplier<String> logFolder;
    /** {@link Supplier Папка индекса}. */
    protected final Supplier<String> indexFolder;
    /**
     * {@link String Наименование индекса}.<br/>
     * <br/>
     * Не может быть null.
     */
    protected final String indexName;
    /**
     * {@link String Наименование базы}.<br/>
     * <br/>
     * Не может быть null.
     */
    protected final String dbName;
    /**
     * {@link String Префикс имени папки с данными индекса}.
     */
    protected static final String indexPrefix = "index_";
    /**
     * The same format builds folder names in makeIndexName and parses them back in
     * parseDateFromIndexName. A folder whose suffix no longer parses with it yields null and is
     * skipped by listDataFolders.
     */
    protected static final Supplier<DateFormat> dateFormat = DateFormat_Iso8601::shortStd;

    /**
     * Create folder info instance.
     * @param dbFolder database folder.
     * @param dbName database name.
     * @param logFolder log folder.
     * @param indexFolder index folder.
     * @param indexName index name.
     */
    public FtsIndexFoldersInfo(
            String dbFolder,
            String dbName,
            Supplier<String> logFolder,
            Supplier<String> indexFolder,
            String indexName
    ) {
        // Every argument fails fast with NullPointerException when null. The two folders are kept
        // as suppliers, so their paths are read at each use rather than fixed here.
        this.indexName = Objects.requireNonNull(indexName);
        this.dbName = Objects.requireNonNull(dbName);
        this.dbFolder = Objects.requireNonNull(dbFolder);
        this.logFolder = Objects.requireNonNull(logFolder);
        this.indexFolder = Objects.requireNonNull(indexFolder);
    }

    /** {@inheritDoc} */
    @Override
    public String getIndexName() {
        return indexName;
    }

    /** {@inheritDoc} */
    @Override
    public String getDbName() {
        return dbName;
    }

    /** {@inheritDoc} */
    @Override
    public String getIndexFolder() {
        // Evaluated on every call, so the lock, schemas, backup and data-folder paths all follow
        // what the supplier returns at that moment.
        return indexFolder.get();
    }

    /** @return {@link String путь к блокировочному файлу индекса}. */
    public String getLockFilePath() { return Fn.buildPath(getIndexFolder(), "lock"); }

    /** @return {@link String папка журналов}. */
    public String getLogFolder() {
        return logFolder.get();
    }

    /** {@inheritDoc} */
    @Override
    public String getSchemasFolder() { return Fn.buildPath(getIndexFolder(), "meta", "schemas"); }

    /**
     * Формирует путь к папке с данными индекса для заданного времени.
     * @param now время создания папки.
     * @return {@link ICompoundPath путь к папке с данными индекса}.
     */
    protected ICompoundPath makeDataFolderPath(IDateTime now) {
        final String folderName = makeIndexName(now);
        // The base is passed as the supplier itself, not as its current string.
        return CompoundPath.of(indexFolder, folderName);
    }

    /** {@inheritDoc} */
    @Override
    public Supplier<DateFormat> getDateFormat() { return FtsIndexFoldersInfo.dateFormat; }

    /** {@inheritDoc} */
    @Override
    public String getBackupFolder() { return Fn.buildPath(getIndexFolder(), "backup"); }

    /** {@inheritDoc} */
    @Override
    public MaybeNew<ICompoundPath> getOrMakeNewIndexFolder() {
        synchronized (indexDataSync) {
            ICompoundPath newIndexFolder;

            do {
                // 1. Получаем данные файлов индекса.
                final ICompoundPath newIndex = getNewIndexFolder();
                // A second data folder that already exists is returned as old, so repeated calls
                // reuse one folder.
                if (newIndex != null)
                    return MaybeNew.asOld(newIndex);

                // 2. Получаем папку активного индекса.
                final ICompoundPath activeFolder = getOrMakeActiveIndexFolder().obj;
                // 2.1. Получаем дату создания описателя активного индекса.
                IDateTime activeTime = parseDateFromIndexName(activeFolder.get());

                // 3. Создаем папку нового индекса.
                IDateTime currentTime = DateTime.now();
                // 3.1. Предотвращаем конфликт имён папки нового индекса с папкой активного.
                final long delta = currentTime.toEpochMilli() - activeTime.toEpochMilli();
                // If less than a second has passed since the active timestamp (or the clock is
                // behind it), the new time becomes active plus one second. Example: active at
                // 10:00:00.000 and now at 10:00:00.400 gives delta 400, so the new time is
                // 10:00:01.000, at least one second later than the active one.
                if (delta < 1000)
                    currentTime = activeTime.plusSeconds(1);

                newIndexFolder = makeDataFolderPath(currentTime);
                // Creates only an absent folder and reports it as new.
                if (!Fs.folderExists(newIndexFolder.get())) {
                    Fs.createNewFolder(newIndexFolder.get());
                    return MaybeNew.asNew(newIndexFolder);
                }

                // 3.2. Пробуем следующую секунду; если и эта папка занята, проверяем папки заново.
                currentTime = currentTime.plusSeconds(1);
                // When the first candidate is taken, a candidate one second later is built. If
                // that one is taken too, the loop condition sends control back to the scan, which
                // may now find the taken folder as the new index.
                newIndexFolder = makeDataFolderPath(currentTime);
            } while (Fs.folderExists(newIndexFolder.get()));
            // Reached only when the second candidate was free at the loop check.
            Fs.createNewFolder(newIndexFolder.get());
            return MaybeNew.asNew(newIndexFolder);
        } // sync
    }

    /** {@inheritDoc} */
    @Override
    public MaybeNew<ICompoundPath> getOrMakeActiveIndexFolder() throws FtsIndexStateException {
         synchronized (indexDataSync) {
             final List<IKeyValue<ICompoundPath, IDateTime>> dirs = listDataFolders();
             // Also covers a missing index folder, because listDataFolders swallows
             // FolderNotFoundException and returns an empty list. The first data folder is stamped
             // with the current time and reported as new.
             if (dirs.isEmpty()) {
                 ICompoundPath folder = makeDataFolderPath(DateTime.now());
                 Fs.createPath(folder.get());
                 return MaybeNew.asNew(folder);
             }

             // With more than two data folders this throws instead of choosing one.
             checkIndexFolders(dirs);
             // The list is sorted by ascending date, so entry 0 (the oldest) is the active index.
             return MaybeNew.asOld(dirs.get(0).getKey());
         }//sync
    }

    /** {@inheritDoc} */
    @Override
    @ReturnNull
    public ICompoundPath getActiveIndexFolder() throws FtsIndexStateException {
        // Same selection as getOrMakeActiveIndexFolder but never creates anything. Returns null
        // when there is no data folder.
        synchronized (indexDataSync) {
            final List<IKeyValue<ICompoundPath, IDateTime>> dirs = listDataFolders();
            if (dirs.isEmpty())
                return null;

            checkIndexFolders(dirs);

            return dirs.get(0).getKey();
        }
    }

    /** {@inheritDoc} */
    @Override
    @ReturnNull
    public ICompoundPath getNewIndexFolder() throws FtsIndexStateException {
        synchronized (indexDataSync) {
            final List<IKeyValue<ICompoundPath, IDateTime>> dirs = listDataFolders();
            if (dirs.isEmpty())
                return null;

            checkIndexFolders(dirs);
            // The new index exists only when there are exactly two folders. One folder gives null,
            // and three or more have already thrown in checkIndexFolders.
            if (dirs.size() == 2)
                return dirs.get(1).getKey();

            return null;
        }
    }

    /**
     * Проверяет папки индекса.
     * Допускается одна папка (активный индекс) или две (активный и новый индекс).
     * @param folders папки с данными индекса и даты их создания.
     * @throws FtsIndexStateException в случае, если папок больше 2.
     */
    protected void checkIndexFolders(List<IKeyValue<ICompoundPath, IDateTime>> folders) {
        // The message joins every found path with "; " and a line break, so the surplus folders
        // can be identified.
        if (folders.size() > 2)
            throw new FtsIndexStateException(
                    getDbName(),
                    getIndexName(),
                    "Index folders count must be 1 or 2. Actual number: " +
                            folders.size() + ", folders: " + Str.join("; \r\n", folders, f -> f.getKey().get()));
    }

    /**
     * Возвращает папки с данными индекса, отсортированные по дате создания.
     * @return список папок с датами их создания.
     */
    protected List<IKeyValue<ICompoundPath, IDateTime>> listDataFolders() {
        List<IKeyValue<ICompoundPath, IDateTime>> folders = new ArrayList<>();
        try {
            Fs.forEachFolder(getIndexFolder(), (path, name) -> {
                // Only names with the prefix and a parsable suffix count as data folders. Folders
                // such as meta and backup, and names whose date fails to parse, are skipped.
                if (name.startsWith(indexPrefix)) {
                    IDateTime date = parseDateFromIndexName(name);
                    if (date != null) {
                        // The path is built from the supplier plus the bare folder name, the same
                        // way makeDataFolderPath builds it.
                        ICompoundPath folder = CompoundPath.of(indexFolder, name);
                        folders.add(KeyValue.of(folder, date));
                    }
                }
            });
        } catch (FolderNotFoundException e) {
            // Index folder does not exist yet.
        }

        // Sorts ascending by parsed date, not by name. Example: folders dated 10:00:00 and
        // 10:00:05 give [10:00:00, 10:00:05], so the 10:00:00 folder becomes the active index.
        Collections.sort(folders, (IKeyValue<ICompoundPath, IDateTime> o1, IKeyValue<ICompoundPath, IDateTime> o2)
                ->  o1.getValue().compareTo(o2.getValue()));
        return folders;
    }

    /**
     * @param folderName путь к папке индекса.
     * @return {@link IDateTime дата из имени папки индекса} или null, если её не удалось разобрать.
     */
    public IDateTime parseDateFromIndexName(String folderName) {
        // Takes the text after the last underscore, so both a bare folder name and a full path
        // ending in it work. A name without '_' gives null.
        int pos = folderName.lastIndexOf('_');
        if (pos == -1)
            return null;

        // Any failure, including a parse error, yields null, which callers treat as "not a data
        // folder".
        try {
            final String dateStr = folderName.substring(pos + 1);
            Date date = dateFormat.get().parse(dateStr);
            return DateTime.of(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Формирует новое имя индекса.
     * @param time время создания нового индекса.
     * @return {@link String имя индекса}.
     */
    public String makeIndexName(IDateTime time) {
        // Inverse of parseDateFromIndexName. The text after the prefix's underscore is what gets
        // parsed back, provided the formatted time itself contains no underscore.
        return indexPrefix + dateFormat.get().format(time);
    }
}
