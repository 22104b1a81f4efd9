/*
 * Fixes the folder layout of one full-text search database. The database folder is either given
 * directly or assembled from a found location's root, name part and data part, and the indices
 * subfolder is computed from it once in the constructor. Service folders for change logs, logs,
 * dictionaries and incoming data are derived from the database folder by service type. Per-index
 * folder containers are built from the encoded index name. All fields are final, and index names
 * are encoded on the way into the file system and decoded when the indices folder is listed.
 */
package com.e1c.fts.storage;

import com.e1c.base.collection.ILineList;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.collection.LineList;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.changes.IFtsDbChangeLog;
import com.e1c.fts.api.changes.IFtsIndexingState;
import com.e1c.fts.api.core.IFtsIncomingDataContainer;
import com.e1c.fts.api.dictionaries.IFtsDbDictionariesManager;
import com.e1c.fts.api.dictionaries.IFtsDbSynonymsManager;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.storage.FtsDbLocation;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.fts.api.storage.IFtsDbSynonymFilesInfo;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.meta.Threadsafe;

import java.util.Objects;
import java.util.function.Supplier;

@Threadsafe
public class FtsDbFoldersInfo implements IFtsDbFoldersInfo {

  //--------------------------- common fields --------------------------------//

  /** The name of a database in the storage. */
  protected final String dbName;

  /**
   * The file name encoder to encode names of folders to be created in the file
   * system.
   */
  protected final IFileNameEncoder fnEncoder;

  /** The folder to store all the database service files. */
  protected final String dbFolder;

  /** The folder to store indices created to serve full-text search database. */
  protected final String indicesFolder;

  /** Is the database location set manually. */
  protected final boolean isCustomDbPath;


  /**
   * Full constructor.
   *
   * @param dbName
   *          the name of the database
   * @param customDbPath
   *          the full path to the database
   * @param fnEncoder
   *          the encoder for folder naming in the file system
   */
  public FtsDbFoldersInfo(String dbName,
          String customDbPath, IFileNameEncoder fnEncoder) {
    // In this constructor the given path is used as the database folder as is, with no encoding of
    // the name.
    this.dbName = Objects.requireNonNull(dbName);
    this.dbFolder = Objects.requireNonNull(customDbPath);
    this.fnEncoder = Objects.requireNonNull(fnEncoder);

    indicesFolder = Fn.buildPath(new String[]{dbFolder, "indices"});
    // Marks the location as set manually, unlike the constructor that takes a found location.
    isCustomDbPath = true;
  }

  public FtsDbFoldersInfo(FtsDbLocation dbLocation, IFileNameEncoder fnEncoder) {
    this.fnEncoder = Objects.requireNonNull(fnEncoder);
    // A null location fails here with NullPointerException. The name is the plain name, while the
    // path parts carry its encoded form.
    this.dbName = dbLocation.dbName;

    // Joins the root, name part and data part in the same order as FtsDbFinder.getFullPath, so
    // both point at the same folder.
    this.dbFolder = Fn.buildPath(new String[]{
        dbLocation.rootFolderPath,
        dbLocation.dbNameRelativePath,
        dbLocation.dbDataRelativePath
    });

    this.indicesFolder = Fn.buildPath(new String[]{dbFolder, "indices"});
    this.isCustomDbPath = false;
  }

  //---------------------------- public api ----------------------------------//

  @Override
  public String getDbFolder() {
    return dbFolder;
  }

  @Override
  public boolean isCustomDbPath() {
    return isCustomDbPath;
  }

  @Override
  public String getDbName() {
    return dbName;
  }

  @Override
  public String getLogFolder() {
    return Fn.buildPath(new String[]{getDbFolder(), "logs"});
  }

  @Override
  public String getServiceFolder(
      Class<?> serviceType)
      throws UnsupportedOperationException
  {
    // Types are compared by identity, so a subtype or implementing class of a listed interface is
    // not matched and reaches the exception.
    if (serviceType == IFtsDbChangeLog.class
        || serviceType == IFtsIndexingState.class)
    {
      // The change log and the indexing state share one folder.
      return Fn.buildPath(new String[]{getDbFolder(), "change-logs"});

    } else if (serviceType == IFtsLogManager.class) {
      return getLogFolder();

    } else if (serviceType == IFtsDbDictionariesManager.class) {
      // Three dictionary-related services share the dictionaries folder, which is also where
      // FtsDbFilesInfo looks for synonym files.
      return Fn.buildPath(new String[]{getDbFolder(), "dictionaries"});

    } else if (serviceType == IFtsDbSynonymFilesInfo.class) {
      return Fn.buildPath(new String[]{getDbFolder(), "dictionaries"});

    } else if (serviceType == IFtsDbSynonymsManager.class) {
      return Fn.buildPath(new String[]{getDbFolder(), "dictionaries"});

    } else if (serviceType == IFtsIncomingDataContainer.class) {
      return Fn.buildPath(new String[]{getDbFolder(), "incoming-data"});
    }

    throw new UnsupportedOperationException("No registered folder for " +
        "the service '" + serviceType.getSimpleName() + "'.");
  }

  @Override
  public ILineList<String> listIndexNames() {
    // Check indexes folder exists.
    String folder = getIndicesFolder();
    // A missing indices folder yields an empty list instead of an error, so a database that was
    // never indexed reports no indices.
    if (!Fs.folderExists(folder)) {
      return LineList.of(new String[0]);
    }

    // List the indexes folder.
    ILineList<String> names = new LineList<>();
    Fs.forEachFolder(folder, (path, name) -> {
      // Folder names are decoded back to index names. getIndexFolders encodes them on the way in.
      String indexName = getFnEncoder().decodeName(name);
      names.add(indexName);
    });

    return names;
  }

  @Override
  public String getIndicesFolder() {
    return indicesFolder;
  }

  @Override
  public IFtsIndexFoldersInfo getIndexFolders(String indexName) {
    // The index folder path is wrapped in a supplier and built from the encoded name only when
    // asked.
    Supplier<String> indexFolder = getIndexFolder(
        getIndicesFolder(),
        getFnEncoder().encodeName(indexName)
    );

    // The log folder is passed as a method reference, so the index container reads it from this
    // object when needed.
    return new FtsIndexFoldersInfo(
        dbFolder,
        dbName,
        this::getLogFolder,
        indexFolder,
        indexName
    );
  }

  protected static Supplier<String> getIndexFolder(
      String indicesPath,
      String encodedIndexName)
  {
    // The path is rebuilt on every get() from the captured values.
    return () -> Fn.buildPath(new String[]{indicesPath, encodedIndexName});
  }

  @Override
  public IFileNameEncoder getFnEncoder() {
    return fnEncoder;
  }
}
