/*
 * Maps database names to folder locations under one root by putting an encoded name into a path
 * pattern, and scans the root for folders that match the pattern to recover the names.
 * makeDbLocationInternal builds a location. makeDbLocation returns it only when its folder is
 * absent, and findExistingDataBase only when the folder is present. findDataBases walks folder
 * paths found for the pattern, decodes the name element and drops folders whose name fails to
 * decode. Each location splits its relative path at the name index into a name part and a data
 * part.
 */
package com.e1c.fts.storage;

import com.e1c.base.collection.ILineList;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.io.PathByPattern;
import com.e1c.fts.api.storage.FtsDbLocation;
import com.e1c.fts.api.storage.IFtsDbFinder;
import com.e1c.meta.ReturnNull;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The class provides methods to list and detect all the full-text search
 * databases available for the search engine according to the specified
 * configuration parameters.
 *
 */
public class FtsDbFinder implements IFtsDbFinder {

  //------------------------------- fields -----------------------------------//

  /** The root folder that contains all the full-text search databases. */
  protected final String rootFolder;

  /**
   * The type to parse and produce paths to a full-text search database folder
   * based on the specified pattern, represented as a set of constant path
   * elements (folder names) that divide a partial path to a database.
   * <p>
   * In general, a pattern path is divided into 2 parts:
   * <ol>
   * <li> a path to the database that contains only constant path elements
   * starting from the root folder;
   * <li> a path to a database data folder from the database name element
   * (folder) up to the data folder itself.
   * </ol>
   *
   * <p>
   * Here is the pattern full path: {@code
   *   {root_folder}/{path element}...{index of dbNameFolder}/{db relative path}
   * }.
   *
   */
  protected final FtsDbPathPattern dbPathPattern;

  /** The file name encoder to encode name of a dynamically created folder. */
  protected final IFileNameEncoder encoder;


  public FtsDbFinder(
      IFileNameEncoder encoder,
      String rootFolder,
      FtsDbPathPattern pathPattern)
  {
    this.encoder = Objects.requireNonNull(encoder);
    this.rootFolder = Objects.requireNonNull(rootFolder);
    this.dbPathPattern = Objects.requireNonNull(pathPattern);
  }

  //---------------------------- public api ----------------------------------//

  @Override
  public @ReturnNull FtsDbLocation makeDbLocation(String dbName) {
    FtsDbLocation db = makeDbLocationInternal(dbName);
    // The full path joins the root, the name part and the data part.
    String fullPath = getFullPath(db);

    // Null is returned when a folder for this name already exists, so a new database is never
    // placed in an occupied location.
    if (Fs.folderExists(fullPath)) {
      return null;
    }

    return db;
  }

  @Override
  public FtsDbLocation findExistingDataBase(String dbName) {
    // Same location as makeDbLocation builds, with the opposite existence test.
    FtsDbLocation db = makeDbLocationInternal(dbName);
    String fullPath = getFullPath(db);
    if (Fs.folderExists(fullPath)) {
      return db;
    }

    return null;
  }

  @Override
  public ILineList<FtsDbLocation> findDataBases() {
    // Get full relative paths to folders that exactly match the specified
    // pattern of a full-text search database (count of folders in the path
    // should be equal to the pattern length).
    ILineList<PathByPattern> folders = Fs.findFolderPaths(
        rootFolder,
        dbPathPattern.copyPattern()
    );

    // Produce a database location for each folder's path.
    ILineList<FtsDbLocation> result = folders.map(found -> {
      // We try to decode the database name.
      String decodedDbName;
      try {
        // The name element is decoded at the same index where makeDbLocationInternal put the
        // encoded name. A folder name that is not a valid encoding throws IllegalFormatException,
        // and that entry becomes null.
        decodedDbName = encoder.decodeName(
            found.relativePath[dbPathPattern.dbNameIndex()]
        );
      } catch (IllegalFormatException ex) {
        // We should skip folder that cannot be processed as database folder.
        return null;
      }

      // Generate relative folder path in two parts: the first part (dbNamePath)
      // contains path parts starting from the root folder up to the index
      // of dbNameFolder. The second part is a relative path from the dbNameFolder
      // to the database data folder.
      int iName = dbPathPattern.dbNameIndex();
      // Example: a found path {a, N, b, c} with name index 1 gives a and N as the name part and b
      // and c as the data part.
      String dbNamePath = dbNameRelativePath(found.relativePath, iName);
      String dbPath = dbRelativePath(found.relativePath, iName);
      // The paths keep the encoded folder names as found on disk, and the decoded name is stored
      // separately.
      return new FtsDbLocation(
          rootFolder,
          dbNamePath,
          dbPath,
          decodedDbName
      );
    });

    // Filter only folders that match full-text search database path pattern.
    result.filter(Objects::nonNull);

    return result;
  }

  //------------------------ protected methods -------------------------------//

  protected FtsDbLocation makeDbLocationInternal(String dbName) {
    // Replace the dbNameFolder with the encoded database name.
    int iName = dbPathPattern.dbNameIndex();
    String[] path = dbPathPattern.copyPattern();
    // The name slot is replaced with the encoded name, so the folder on disk carries the form that
    // findDataBases decodes back.
    path[iName] = encoder.encodeName(dbName);

    String dbNameFolder = dbNameRelativePath(path, iName);
    String dbFolder = dbRelativePath(path, iName);
    return new FtsDbLocation(rootFolder, dbNameFolder, dbFolder, dbName);
  }

  protected String getFullPath(FtsDbLocation db) {
    return Fn.buildPath(new String[]{db.rootFolderPath, db.dbNameRelativePath,
        db.dbDataRelativePath});
  }

  protected String dbNameRelativePath(String[] path, int iDbName) {
    // The end of subList is exclusive, so iDbName + 1 includes the name element. With index 1 and
    // path {a, N, b}, this yields a and N.
    List<String> namePathItems = Arrays.asList(path).subList(0, iDbName + 1);
    return Fn.buildPath(namePathItems);
  }

  protected String dbRelativePath(String[] path, int iDbName) {
    // Takes every element after the name. When the name is the last element, the list is empty.
    List<String> dbPathItems = Arrays.asList(path).subList(iDbName + 1, path.length);
    return Fn.buildPath(dbPathItems);
  }
}
