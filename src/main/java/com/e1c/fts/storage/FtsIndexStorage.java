/*
 * Holds the reindex, freeze and removal state of one full-text index and mirrors it on disk as
 * marker files (reindex-stopped, index-frozen, index-removed) in the index folder; the constructor
 * rebuilds the flags from them in restoreIndexState. The folders info supplies the data folders:
 * its "new" folder is the reindex target, or the delta index while the index is frozen. Backups of
 * the active or delta index go through the backup storage. Reindexing and freezing exclude each
 * other: startReindex refuses while frozen, and freeze refuses while reindexing. backupDeltaIndex
 * writes the backup's relative path into the frozen marker, and readDeltaIndexPathFromFile reads
 * it back after a restart.
 */
package com.e1c.fts.storage;

import com.e1c.base.MaybeNew;
import com.e1c.base.concurrent.IReadWriteLock;
import com.e1c.base.exception.IoException;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.io.ICompoundPath;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.io.CompoundPath;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.io.Io;
import com.e1c.fts.api.exception.FtsReindexException;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.storage.FinishReindexFlags;
import com.e1c.fts.api.storage.FtsBackupParams;
import com.e1c.fts.api.storage.IFtsBackupStorage;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.fts.api.storage.IFtsSchemaStorage;
import com.e1c.meta.CalledByCtor;
import com.e1c.meta.Threadsafe;

import java.util.Objects;

@Threadsafe
public class FtsIndexStorage implements IFtsIndexStorage {

    /**
     * Guards reindexing, reindexStopped, indexFrozen and deltaIndexInBackup. Queries take the read
     * lock and state changes take the write lock.
     */
    protected final IReadWriteLock reindexSync = new ReadWriteLocker();
    /**
     * Guards indexRemoved and the folder creation in createFolders.
     */
    protected final Object syncRoot = new Object();
    protected boolean reindexStopped = false;
    protected boolean reindexing = false;
    protected boolean indexRemoved = false;
    protected boolean indexFrozen = false;
    /**
     * Backup location of the delta index. restoreIndexState and backupDeltaIndex set it only while
     * frozen, and unfreeze clears it.
     */
    protected ICompoundPath deltaIndexInBackup = null;
    protected int freezeState = -1;
    protected final IFtsSchemaStorage schemaStorage;
    protected IFtsIndexFoldersInfo indexFolders;
    protected final IFtsBackupStorage backupStorage;

    public FtsIndexStorage(
            IFtsIndexFoldersInfo indexFolders,
            IFtsBackupStorage backupStorage,
            IFtsSchemaStorage schemaStorage
    ) {
        this.indexFolders = Objects.requireNonNull(indexFolders);
        this.schemaStorage = Objects.requireNonNull(schemaStorage);
        this.backupStorage = Objects.requireNonNull(backupStorage);
        // Restore runs before createFolders, because restoreIndexState uses the non-creating
        // getActiveIndexFolder. Reversed, an active folder would always exist and the "no index
        // yet" branch could never clear stale markers.
        restoreIndexState();
        createFolders();
    }

    @CalledByCtor
    protected final void restoreIndexState() {
        // The removal flag comes straight from its marker. The other flags start false and are set
        // only by the branches below.
        indexRemoved = Fs.fileExists(getIndexRemovedFile());
        reindexing = false;
        indexFrozen = false;
        reindexStopped = false;
        final ICompoundPath activeIndex = indexFolders.getActiveIndexFolder();
        // With no data folder there is nothing to resume, so stopped and frozen markers are
        // dropped.
        if (activeIndex == null) {
            deleteMarkerFile(getReindexStoppedFile());
            deleteMarkerFile(getIndexFrozenFile());
            return;
        }
        final ICompoundPath newIndex = indexFolders.getNewIndexFolder();
        // Only the active folder exists. A frozen marker is honoured only if it names an existing
        // backup folder, meaning the delta was already backed up. Otherwise both markers are
        // removed.
        if (newIndex == null) {
            if (Fs.fileExists(getIndexFrozenFile())) {
                final ICompoundPath backup = readDeltaIndexPathFromFile();
                if (backup == null || !Fs.folderExists(backup.get())) {
                    deleteMarkerFile(getReindexStoppedFile());
                    deleteMarkerFile(getIndexFrozenFile());
                    return;
                }

                indexFrozen = true;
                deltaIndexInBackup = backup;
                deleteMarkerFile(getReindexStoppedFile());
            } else {
                deleteMarkerFile(getReindexStoppedFile());
                deleteMarkerFile(getIndexFrozenFile());
            }

            return;
        }
        // Two folders plus a frozen marker: the delta is still the live new folder, so no backup
        // path is kept.
        if (Fs.fileExists(getIndexFrozenFile())) {
            indexFrozen = true;
            deltaIndexInBackup = null;
            deleteMarkerFile(getReindexStoppedFile());

            return;
        }
        // Two folders with no markers means an interrupted reindex, which resumes in reindexing
        // mode.
        if (!Fs.fileExists(getReindexStoppedFile())) {
            reindexing = true;
            return;
        }
        // Обработка неудачной переиндексации:
        reindexStopped = true;
        // Two folders with a stop marker: the active folder is backed up and every flag ends
        // false, and the backup location is logged.
        final FtsBackupParams params = backupStorage.backupIndex(activeIndex.get());
        // The stop marker is deleted, with a warning, only if it still exists after the backup.
        if (Fs.fileExists(getReindexStoppedFile())) {
            deleteMarkerFile(getReindexStoppedFile());
            IFtsLogManager.safeIndexLogger(getDbName(), getIndexName(), log -> log.warn(() ->
                    "Reindex '" + indexFolders.getIndexName() + "' finished during server starting."));
            // TODO: можно как-то выдавать статус этой переиндексации, что бы он определился в сообщении пользователю.
        }
        IFtsLogManager.safeIndexLogger(getDbName(), getIndexName(), log -> log.warn(() ->
                "Index '" + indexFolders.getIndexName() + "' data backed up to: " + params.backupFolderPath));
        reindexing = false;
        indexFrozen = false;
        reindexStopped = false;
    }

    /**
     * Creates the index, backup and schemas folders and makes sure an active data folder exists.
     */
    protected void createFolders() {
        synchronized (syncRoot) {
            // 1. Опциональное создание папки индекса.
            Fs.createPath(indexFolders.getIndexFolder());
            // 2. Опциональное создание папки резервных копий.
            Fs.createPath(indexFolders.getBackupFolder());
            // 3. Опциональное создание папки схем. //TODO: зачем эта папка здесь?
            Fs.createPath(indexFolders.getSchemasFolder());
            // 4. Опциональное создание папки хранения индекса:
            indexFolders.getOrMakeActiveIndexFolder();
        }
    }

    public boolean isIndexRemoved() {
        synchronized (syncRoot) {
            return indexRemoved;
        }
    }

    /**
     * Returns true only when this call created the marker. It returns false if the index was
     * already marked, or if the marker already existed on disk (createMarkerFile returns false),
     * and in that case still sets the flag.
     */
    public boolean setIndexRemoved() {
        synchronized (syncRoot) {
            if (indexRemoved)
                return false;

            // При ошибках создания файла-маркера будет выброшено исключение.
            if (createMarkerFile(getIndexRemovedFile())) {
                indexRemoved = true;
                return true;
            }

            indexRemoved = true;
            return false;
        }
    }

    /**
     * Папки, использующиеся для хранения данных индекса.
     * @return {@link IFtsIndexFoldersInfo} - все возможные папки индекса.
     */
    @Override
    public IFtsIndexFoldersInfo getIndexFolders() { return indexFolders; }

    /**
     * Название базы, для которой построен индекс.
     * @return {@link String} - название базы.
     */
    @Override
    public String getDbName() { return indexFolders.getDbName(); }

    /**
     * Название индекса.
     * @return {@link String} - название индекса.
     */
    @Override
    public String getIndexName() { return indexFolders.getIndexName(); }

    /**
     * Хранилище схем индекса.
     * @return {@link IFtsSchemaStorage} - хранилище схем индекса.
     */
    @Override
    public IFtsSchemaStorage getSchemaStorage() { return schemaStorage; }

    public IFtsBackupStorage getBackupStorage() {
        return backupStorage;
    }

    /**
     * Возвращает папку "активного" индекса.
     * <br> Данные индекса в этой папке доступны для чтения.
     * @return {@link ICompoundPath} - путь к папке "активного" индекса.
     */
    @Override
    public ICompoundPath getActiveIndexFolder() {
        // Only the read lock is taken. Any folder creation is serialized by the folders info's own
        // monitor.
        reindexSync.readLock().lock();
        try {
            return indexFolders.getOrMakeActiveIndexFolder().obj;
        } finally {
            reindexSync.readLock().unlock();
        }
    }

    /**
     * Возвращает путь к папке "нового" индекса.
     * <br> Это возможно только во время режима переиндексации.
     * <br> Данные индекса в этой папке доступны для записи.
     * @return {@link ICompoundPath} - путь к папке "нового" индекса.
     */
    @Override
    public ICompoundPath getNewIndexFolder() {
        // TODO: при каждом обращении к реиндексу - нужно определить все ли папки присутствуют. Если нет - то переключиться в failed state.
        reindexSync.readLock().lock();
        try {
            // Outside reindex mode this returns null even when a second folder exists, for example
            // the delta folder during a freeze.
            if (!reindexing)
                return null;
            return indexFolders.getNewIndexFolder();
        } finally {
            reindexSync.readLock().unlock();
        }
    }

    /**
     * Возвращает путь к папке "дельта" индекса.
     * <br> Это возможно только в режиме "замороженного" индекса.
     * @return {@link ICompoundPath} - путь к папке "нового" индекса, его бэкапу или null, если индекс не заморожен.
     */
    @Override
    public ICompoundPath getDeltaIndexFolder() {
        // TODO: при каждом обращении - нужно определить все ли папки присутствуют. Если нет - то переключиться в failed state.
        reindexSync.readLock().lock();
        try {
            if (!indexFrozen)
                return null;

            // The live new folder is preferred, then the cached backup path.
            ICompoundPath path = indexFolders.getNewIndexFolder();
            if (path == null)
                path = deltaIndexInBackup;
            if (path != null)
                return path;
        } finally {
            reindexSync.readLock().unlock();
        }

        // Neither path is known, so the read lock is released and the frozen marker is re-read
        // under the write lock. The result can be null when the marker is empty or its folder is
        // gone.
        reindexSync.writeLock().lock();
        try {
            deltaIndexInBackup = readDeltaIndexPathFromFile();
            return deltaIndexInBackup;
        } finally {
            reindexSync.writeLock().unlock();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isDeltaIndexInBackup() {
        // TODO: при каждом обращении - нужно определить все ли папки присутствуют. Если нет - то переключиться в failed state.
        reindexSync.readLock().lock();
        try {
            if (!indexFrozen)
                return false;

            // A live new folder means the delta is not in backup.
            ICompoundPath path = indexFolders.getNewIndexFolder();
            if (path != null)
                return false;

            if (deltaIndexInBackup != null)
                return true;
        } finally {
            reindexSync.readLock().unlock();
        }

        // No cached path, so the frozen marker decides: true only if it names an existing backup
        // folder.
        reindexSync.writeLock().lock();
        try {
            deltaIndexInBackup = readDeltaIndexPathFromFile();
            return deltaIndexInBackup != null;
        } finally {
            reindexSync.writeLock().unlock();
        }
    }

    /**
     * Отметить начало переиндексации.
     * Переиндексация может быть только для НЕ замороженного индекса.
     * Если переиндексация уже идет, возвращается существующая папка "нового" индекса.
     * <br> Операция:
     * <br> 0. Проверить, что индекс НЕ заморожен.
     * <br> 1. Отметить, что индекс в режиме переиндексации.
     * <br> 2. Получить или создать папку "нового" индекса.
     * <br> В папке "нового" индекса индексируются данные в ходе переиндексации.
     * @return {@link ICompoundPath} - путь к папке "нового" индекса.
     * @throws FtsReindexException в случае, если индекс заморожен или режим переиндексации в ошибочном состоянии.
     */
    @Override
    public MaybeNew<ICompoundPath> startReindex() {
        reindexSync.writeLock().lock();
        try {
            // A frozen index keeps its new folder as the delta, so a reindex cannot start.
            if (indexFrozen)
                throw new FtsReindexException(getDbName(), getIndexName(), "Can not start reindex due to index frozen.");

            // Already reindexing: the second folder must still exist, otherwise the mode counts as
            // failed.
            if (reindexing) {
                final ICompoundPath newIndexFolder = indexFolders.getNewIndexFolder();
                if (newIndexFolder == null)
                    throw new FtsReindexException(getDbName(), getIndexName(), "Reindex mode is in failed state.");
                return MaybeNew.asOld(newIndexFolder);
            }

            reindexing = true;
            reindexStopped = false;
            // The MaybeNew result tells the caller whether the folder was just created or already
            // existed.
            return indexFolders.getOrMakeNewIndexFolder();
        } finally {
            reindexSync.writeLock().unlock();
        }
    }

    /**
     * Обозначает, находится ли индекс в режиме переиндексации.
     * @return {@code true} - если находится в режиме переиндексации.
     */
    @Override
    public boolean isReindexing() {
        reindexSync.readLock().lock();
        final boolean v = reindexing;
        reindexSync.readLock().unlock();
        return v;
    }

    /**
     * Прекращает процесс переиндексации.
     * <br> Операция:
     * <br>     - создает файл с информацией, что переиндексация остановлена.
     * <br>     - запоминает это в объекте хранилища.
     * <br> Завершения потока переиндексации не ждет.
     * @return {@code true} - если успешно поставили стоппер.
     * Если уже был поставлен стоппер или если хранилище не находится в состоянии переиндексации - false.
     */
    @Override
    public boolean stopReindex() {
        reindexSync.writeLock().lock();
        try {
            if (!reindexing)
                return false;
            if (reindexStopped)
                return false;

            // При ошибках создания файла-маркера будет выброшено исключение.
            createMarkerFile(getReindexStoppedFile());
            reindexStopped = true;
            return true;
        } finally {
            reindexSync.writeLock().unlock();
        }
    }

    /**
     * @return {@code true} - если поставлен стоппер переиндексации.
     */
    public boolean isReindexStopped() {
        reindexSync.readLock().lock();
        try {
            return reindexStopped;
        } finally {
            reindexSync.readLock().unlock();
        }
    }

    /**
     * Отмечает, что индекс вышел из режима переиндексации.
     * <br> Из-за того, что операция включает в себя бэкап директории индекса, небезопасно использовать из дочерних потоков без ожидания их завершения.
     * <br> Операция:
     * <br>     1. Если есть "новый" индекс, делает бэкап "активного" индекса.
     * <br>     2. Удаляет этот бэкап, если не задан флаг {@link FinishReindexFlags#MakeBackup}.
     * <br>     3. Удаляет файл стоппера переиндексации и сбрасывает режим переиндексации.
     * @return {@code true} - если индекс был в режиме переиндексации.
     * @throws UncheckedError - если возникли ошибки во время завершения переиндексации.
     */
    @Override
    public boolean finishReindex(FinishReindexFlags flags) {
        reindexSync.writeLock().lock();
        try {
            if (!reindexing)
                return false;

            final ICompoundPath activeIndex = getActiveIndexFolder();
            final ICompoundPath newIndex = indexFolders.getNewIndexFolder();

            // The active index is backed up only when a new folder exists. Without the MakeBackup
            // flag the backup is removed right away.
            if (newIndex != null) { // будет null - если он в failed режиме
                final FtsBackupParams backup = backupStorage.backupIndex(activeIndex.get());
                if (!flags.hasExact(FinishReindexFlags.MakeBackup))
                    backupStorage.removeBackup(backup);
            }

            reindexStopped = true;
            deleteMarkerFile(getReindexStoppedFile());
            reindexStopped = false;
            reindexing = false;
            return true;
        } catch (Exception e) {
            throw UncheckedError.wrapError(e);
        } finally {
            reindexSync.writeLock().unlock();
        }
    }

    /**
     * Приостанавливает обновление индекса.
     * Операция:
     * <br>     - создает в корне индекса файл-маркер заморозки.
     * <br>     - получает или создает папку "нового" индекса.
     * <br> НЕ ЗАБЫТЬ УДАЛИТЬ В UNFREEZE ФАЙЛ И НОВЫЙ ИНДЕКС (поэтому возвращаем его).
     * @return {@link ICompoundPath} путь к папке "нового" индекса.
     * @throws FtsReindexException если индекс находится в режиме переиндексации.
     */
    @Override
    public MaybeNew<ICompoundPath> freeze() throws FtsReindexException {
        reindexSync.writeLock().lock();
        try {
            // A repeated freeze returns the new folder without touching the marker.
            if (indexFrozen)
                return indexFolders.getOrMakeNewIndexFolder();

            if (reindexing)
                throw new FtsReindexException(getDbName(), getIndexName(), "Index can not be in reindex mode.");

            // При ошибках создания файла-маркера будет выброшено исключение.
            createMarkerFile(getIndexFrozenFile());
            indexFrozen = true;
            return indexFolders.getOrMakeNewIndexFolder();
        } finally {
            reindexSync.writeLock().unlock();
        }
    }

    @Override
    public boolean isIndexFrozen() {
        reindexSync.readLock().lock();
        try {
            return indexFrozen;
        } finally {
            reindexSync.readLock().unlock();
        }
    }

    /**
     * Освобождает индекс из заморозки.
     * Операция:
     * <br>     - делает бэкап "дельта" индекса.
     * <br>     - удаляет полученную папку "дельта" индекса.
     * <br>     - удаляет в корне индекса файл-маркер заморозки.
     * @return {@code true} - если успешно освободили.
     */
    @Override
    public boolean unfreeze() {
        reindexSync.writeLock().lock();
        try {
            if (!indexFrozen)
                return false;

            // The delta is backed up first, and the path backupDeltaIndex returns is then deleted.
            final ICompoundPath deltaIndex = backupDeltaIndex();
            if (deltaIndex != null)
                deleteFolder(deltaIndex.get());

            deltaIndexInBackup = null;

            // If the marker has already vanished, the state is still cleared but the result is
            // false.
            if (!Fs.fileExists(getIndexFrozenFile())) {
                indexFrozen = false;
                return false;
            }

            deleteMarkerFile(getIndexFrozenFile());
            indexFrozen = false;
            return true;
        } finally {
            reindexSync.writeLock().unlock();
        }
    }

    /**
     * Делает бэкап "нового" индекса и возвращает путь к нему.
     * Все это защищено блокировкой на запись.
     * @return {@link ICompoundPath} путь к бэкапу "дельта-индекса".
     */
    @Override
    public ICompoundPath backupDeltaIndex() {
        reindexSync.writeLock().lock();
        try {
            if (!indexFrozen)
                return null;

            final ICompoundPath deltaIndex = indexFolders.getNewIndexFolder();
            // With no second folder, the delta's location comes from the cached backup path or the
            // frozen marker.
            if (deltaIndex == null)
                return getDeltaIndexFolder(); // получить из файла.

            // A new folder that is reported but missing on disk gives null.
            if (!Fs.folderExists(deltaIndex.get()))
                return null;

            // Assertion based on reindexSync rw-lock.
            final FtsBackupParams backup = backupStorage.backupIndex(deltaIndex.get());
            // The backup path is kept both in memory and, as a path relative to the backup folder,
            // in the frozen marker, which restoreIndexState reads after a restart.
            deltaIndexInBackup = backup.backupFolderPath;

            writeTextToFile(getIndexFrozenFile(), backup.backupFolderPath.getRelativePath());

            return backup.backupFolderPath;
        } finally {
            reindexSync.writeLock().unlock();
        }
    }

    protected ICompoundPath readDeltaIndexPathFromFile() {
        try {
            // The marker holds a path relative to the backup storage's folder. An empty file, a
            // missing folder or any error (logged) gives null.
            String relativePath = Io.readAllText(getIndexFrozenFile()).toString();
            relativePath = relativePath.trim();
            if (relativePath.isEmpty())
                return null;

            final ICompoundPath path = CompoundPath.of(backupStorage::getBackupFolder, relativePath);
            if (Fs.folderExists(path.get()))
                return path;
        } catch (Throwable ex) {
            IFtsLogManager.safeIndexLogger(getDbName(), getIndexName(), log -> log.error(ex));
        }
        return null;
    }

    protected void writeTextToFile(String filePath, String text) {
        // Up to four guarded attempts with a 500 pause between them, then a fifth, unguarded write
        // whose exception reaches the caller. Example: four failures cost four pauses (2000 in
        // all) before the last try.
        final int maxTriesCount = 4;
        final int sleepBetweenTriesMsec = 500;
        for (int i = 0; i < maxTriesCount; ++i) {
            try {
                Io.writeAllText(filePath, text);
                return;
            } catch (Throwable e) {
                ThreadSleep.sleepSilent(sleepBetweenTriesMsec);
            }
        }
        Io.writeAllText(filePath, text);
    }

    protected boolean createMarkerFile(String filePath) {
        // Returns false when the marker already exists and true when this call created it.
        if (Fs.fileExists(filePath))
            return false;

        try {
            Fs.createNewFile(filePath);

            return true;
        } catch (IoException e) {
            // Защита от FileAlreadyExistsException:
            if (Fs.fileExists(filePath))
                return true;
            throw e;
        }
    }

    protected void deleteMarkerFile(String filePath) {
        // An absent file needs no work. Otherwise deletion is retried up to 10 attempts with the
        // listed wait gaps between them.
        if (!Fs.fileExists(filePath))
            return;
        final ActionRepeater repeater = ActionRepeater.builder().setMaxAttempts(10).setWaitGaps(100, 200, 300, 400, 500).build();
        repeater.runtimeRepeat(() -> "Delete file '" + filePath + "'", ind -> {
            Fs.deleteFileIfExists(filePath);
            return 1;
        });
    }

    protected void deleteFolder(String folderPath) {
        // Same retry policy as deleteMarkerFile, applied to a whole folder.
        if (!Fs.folderExists(folderPath))
            return;
        final ActionRepeater repeater = ActionRepeater.builder().setMaxAttempts(10).setWaitGaps(100, 200, 300, 400, 500).build();
        repeater.runtimeRepeat(() -> "Delete folder '" + folderPath + "'", ind -> {
            Fs.deleteFolderIfExists(folderPath);
            return 1;
        });
    }

    /**
     * All markers live in the index folder root beside the data folders. Their names lack the
     * "index_" prefix, so the data-folder scan ignores them.
     */
    public String getReindexStoppedFile() {
        return Fn.buildPath(indexFolders.getIndexFolder(), "reindex-stopped");
    }

    public String getIndexRemovedFile() {
        return Fn.buildPath(indexFolders.getIndexFolder(), "index-removed");
    }

    public String getIndexFrozenFile() {
        return Fn.buildPath(indexFolders.getIndexFolder(), "index-frozen");
    }
}
