/*
 * Keeps a case-insensitive map from database name to file info for full-text databases spread over
 * several root folders. The constructor scans each root with a finder from the factory and
 * registers every database it finds. Creating, forgetting and removing a database each run inside
 * ConcurrentHashMap.compute, so the check and the change for one name happen atomically. A failure
 * inside compute leaves the map unchanged. Creation chooses a root by hashing the name, then
 * probes the roots in order for free space. It writes a parameters file unless the database
 * already has indices. Lookups of unknown names throw FtsDbNotFoundException.
 */
package com.e1c.fts.storage;

import com.e1c.base.BoxedInt;
import com.e1c.base.BoxedValue;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.id.IOrderedId;
import com.e1c.base.id.IgnoreCaseId;
import com.e1c.core.collection.BucketIndex;
import com.e1c.core.collection.Flow;
import com.e1c.core.collection.LineList;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.exception.FtsDataFolderNotFoundException;
import com.e1c.fts.api.exception.FtsDbNotFoundException;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.serialization.IFtsDbParamsWriter;
import com.e1c.fts.api.storage.FtsDbLocation;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsDbFinder;
import com.e1c.fts.api.storage.IFtsInfoFactory;
import com.e1c.fts.api.storage.IFtsStorage;
import com.e1c.meta.Threadsafe;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

@Threadsafe
public class FtsStorage implements IFtsStorage {
    /**
     * Order matters: selectRootFolder maps a name's hash to an index in this list.
     */
    protected final LineList<String> rootFolders;
    protected final Map<IOrderedId, IFtsDbFilesInfo> dbInfoMap;

    protected final IFtsInfoFactory infoFactory;
    protected final IFtsDbParamsWriter dbParamsWriter;

    public FtsStorage(IReadList<String> rootFolders,
            IFtsInfoFactory infoFactory, IFtsDbParamsWriter dbParamsWriter) {
        this.infoFactory = Objects.requireNonNull(infoFactory);
        this.dbParamsWriter = Objects.requireNonNull(dbParamsWriter);
        this.rootFolders = LineList.copy(rootFolders);

        dbInfoMap = new ConcurrentHashMap<>();
        for (String rootFolder : this.rootFolders) {
            IFtsDbFinder finder = infoFactory.createDbFinder(rootFolder);
            ILineList<FtsDbLocation> dbLocations = finder.findDataBases();
            for (FtsDbLocation dbLocation : dbLocations) {
                IFtsDbFilesInfo dbFilesInfo = infoFactory.createDbFilesInfo(dbLocation);
                // Names differing only in case share one key, so a name found under two roots
                // keeps the one put last.
                dbInfoMap.put(IgnoreCaseId.of(dbLocation.dbName), dbFilesInfo);
            }
        }
    }

    @Override
    public IFtsDbFilesInfo getDbFilesInfo(String dbName) throws FtsDbNotFoundException {
        IFtsDbFilesInfo info = dbInfoMap.get(IgnoreCaseId.of(dbName));
        if (info == null) {
            throw new FtsDbNotFoundException(dbName);
        }

        return info;
    }

    @Override
    public MaybeNew<IFtsDbFilesInfo> createDbFilesInfo(String customDbPath, FtsDbInitParams params)
            throws FtsFreeSpaceNotEnoughException {
        // Filled from inside the compute lambda, because compute itself returns only the stored
        // value.
        MaybeNew<IFtsDbFilesInfo> ret = new MaybeNew<>(null, false);
        IFtsDbFilesInfo dbInfo = dbInfoMap.compute(IgnoreCaseId.of(params.dbName), (id, dbFilesInfo) -> {
            if (dbFilesInfo != null) {
                // For an existing entry, isNew is true only if createNewDb wrote a fresh
                // parameters file, meaning the database had no indices.
                ret.isNew = createNewDb(dbFilesInfo, params);
                return dbFilesInfo;
            }

            ret.isNew = true;

            // The caller's path is used directly, so no root folder is chosen and no free-space
            // check is made.
            dbFilesInfo = infoFactory.createDbFilesInfo(params.dbName, customDbPath);
            ret.isNew = createNewDb(dbFilesInfo, params);

            return dbFilesInfo;
        });

        ret.obj = dbInfo;
        return ret;
    }

    @Override
    public boolean forgetCustomDb(String dbName) {
        BoxedInt ret = BoxedInt.of(0);

        // Only entries whose folders report a custom path are dropped; databases under root
        // folders stay registered. No files are touched.
        dbInfoMap.compute(IgnoreCaseId.of(dbName), (id, dbFilesInfo) -> {
            if (dbFilesInfo != null && dbFilesInfo.getDbFolders().isCustomDbPath()) {
                ret.value = 1;
                return null;
            } else {
                return dbFilesInfo;
            }
        });

        return ret.value == 1;
    }

    @Override
    public MaybeNew<IFtsDbFilesInfo> createDbFilesInfo(FtsDbInitParams params)
            throws FtsFreeSpaceNotEnoughException {
        MaybeNew<IFtsDbFilesInfo> ret = new MaybeNew<IFtsDbFilesInfo>(null, false);
        IFtsDbFilesInfo dbInfo = dbInfoMap.compute(IgnoreCaseId.of(params.dbName), (id, dbFilesInfo) -> {
            if (dbFilesInfo != null) {
                ret.isNew = createNewDb(dbFilesInfo, params);
                return dbFilesInfo;
            }

            ret.isNew = true;

            // Throws FtsFreeSpaceNotEnoughException when no root has room; thrown inside compute,
            // it leaves no entry for the name.
            String rootFolder = selectRootFolder(params.dbName, params.estimatedSize);
            IFtsDbFinder finder = infoFactory.createDbFinder(rootFolder);
            // A folder already present on disk for this name is reused before a new location is
            // made.
            FtsDbLocation dbLocation = finder.findExistingDataBase(params.dbName);
            if (dbLocation == null) {
                dbLocation = finder.makeDbLocation(params.dbName);
            }

            if (dbLocation == null) {
                throw new FtsDataFolderNotFoundException();
            }

            dbFilesInfo = infoFactory.createDbFilesInfo(dbLocation);
            ret.isNew = createNewDb(dbFilesInfo, params);

            return dbFilesInfo;
        });

        ret.obj = dbInfo;
        return ret;
    }

    @Override
    public boolean removeEmptyDatabase(String dbName) {
        BoxedValue<Boolean> ok = BoxedValue.of(false);
        // An unknown name stays absent and returns false. A database with indices or dictionaries
        // is kept and returns false. Otherwise its folder is deleted and the entry removed,
        // returning true.
        dbInfoMap.compute(IgnoreCaseId.of(dbName), (id, db) -> {
            if (db == null) {
                return null;
            }

            if (db.hasIndices() || db.hasDictionaries()) {
                ok.value = false;
                return db;
            }

            Fs.deleteFolderIfExists(db.getDbFolders().getDbFolder());
            ok.value = true;

            return null;
        });

        return ok.value;
    }

    /**
     * Returns false only when the folder exists and already has indices. Otherwise it overwrites
     * the parameters file and returns true, including for a folder that holds only dictionaries.
     */
    protected boolean createNewDb(IFtsDbFilesInfo info, FtsDbInitParams params) {
        String dbFolder = info.getDbFolders().getDbFolder();
        String dbInfoFilePath = info.getDbInfoFilePath();

        if (Fs.folderExists(dbFolder)) {
            if (info.hasIndices()) {
                return false;
            }
        }

        // FileOutputStream does not create missing folders, so the parent of the info file is
        // created first.
        Fs.createPath(Fn.getParentFolder(dbInfoFilePath));

        FtsDbParams dbParams = new FtsDbParams(params);

        try (OutputStream os = new FileOutputStream(dbInfoFilePath, false)) {
            dbParamsWriter.writeDbParams(os, dbParams);
        } catch (FileNotFoundException ex) {
            throw UncheckedError.wrapError(ex);
        } catch (IOException ex) {
            throw UncheckedError.wrapError(ex);
        }

        return true;
    }

    public IReadList<String> getRootFolders() {
        return rootFolders;
    }

    @Override
    public IReadList<String> getDbNames() {
        // Builds a list from the map's current key set.
        return Flow.of(dbInfoMap.keySet())
               .map(k -> k.toString())
               .reduce()
               .toList();
    }

    public ILineList<String> getIndexNames(String dbName) {
        // Throws FtsDbNotFoundException for an unknown name instead of returning null.
        return getDbFilesInfo(dbName).getIndexNames();
    }

    /**
     * Example: with 3 roots, a name in bucket 1 and an estimate of 1000, roots 1, 2 and 0 are
     * probed in that order. A root with 1200 free bytes keeps 150 in reserve, and 1050 >= 1000
     * selects it. An estimate of zero or less returns the bucket's root without any space check.
     * The exception reports the reduced free space of the last root probed.
     */
    protected String selectRootFolder(String dbName, final long estimatedLength) {
        IOrderedId id = IgnoreCaseId.of(dbName);
        int index = BucketIndex.Mod.getIndex(rootFolders.knownSize(), id.hashCode());

        if (estimatedLength <= 0) {
            return rootFolders.get(index);
        }

        long freeSpace = 0;
        for (int i = 0; i < rootFolders.size(); ++i) {
            int nextIndex = (index + i) % rootFolders.size();
            String selectedRoot = rootFolders.get(nextIndex);

            freeSpace = Fs.getFreeSpace(selectedRoot);
            // keep 1/8 of the free space in reserve
            freeSpace -= freeSpace / 8;
            if (freeSpace >= estimatedLength) {
                return selectedRoot;
            }
        }

        throw new FtsFreeSpaceNotEnoughException(
        "Free space is not enough to create DB '"
        + dbName + "'. Required bytes: "
        + estimatedLength + ", available bytes: "
        + freeSpace);
    }
}
