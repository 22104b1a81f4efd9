/*
 * Resolves file paths and existence checks for one full-text search database, on top of a folder
 * container that is its only state. Index presence comes from the names listed in the indices
 * folder. Dictionary presence comes from the two synonym files in the dictionaries service folder.
 * Index folder containers are returned with a flag that tells whether their folder still has to be
 * created.
 */
package com.e1c.fts.storage;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.IFtsDbDictionariesManager;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.meta.Threadsafe;

import java.util.Objects;

@Threadsafe
public class FtsDbFilesInfo implements IFtsDbFilesInfo {

  //--------------------------- common fields --------------------------------//

  /** The full-text search system folder container. */
  protected final IFtsDbFoldersInfo dbFolders;


  public FtsDbFilesInfo(IFtsDbFoldersInfo dbFolders) {
    this.dbFolders = Objects.requireNonNull(dbFolders);
  }

  //---------------------------- public api ----------------------------------//

  @Override
  public boolean hasIndices() {
    return !getIndexNames().isEmpty();
  }

  @Override
  public boolean hasDictionaries() {
    // Check dynamic synonym file to see if the database has a dictionary. You
    // should appropriately change this code if you need to keep other files.
    String filePath = getSynonymsFilePath(FtsSynonymDictionaryType.Dynamic);
    // Either synonym file alone counts as a dictionary. The static file is checked only when the
    // dynamic one is absent.
    if (Fs.fileExists(filePath)) {
      return true;
    }

    filePath = getSynonymsFilePath(FtsSynonymDictionaryType.Static);
    if (Fs.fileExists(filePath)) {
      return true;
    }

    return false;
  }

  @Override
  public String getDbName() {
    return dbFolders.getDbName();
  }

  @Override
  public IFtsDbFoldersInfo getDbFolders() {
    return dbFolders;
  }

  public IFileNameEncoder getFnEncoder() {
    return dbFolders.getFnEncoder();
  }

  @Override
  public MaybeNew<IFtsIndexFoldersInfo> getIndexFolders(String indexName) {
    // isNew is true when the index folder does not exist on disk yet, checked at call time, so
    // callers can tell a fresh index from an existing one.
    MaybeNew<IFtsIndexFoldersInfo> result = new MaybeNew<>(null, false);
    result.obj = dbFolders.getIndexFolders(indexName);
    result.isNew = !Fs.folderExists(result.obj.getIndexFolder());

    return result;
  }

  @Override
  public ILineList<String> getIndexNames() {
    return dbFolders.listIndexNames();
  }

  @Override
  public String getDbInfoFilePath() {
    // The database info file sits directly in the database folder, not in a service subfolder.
    return Fn.buildPath(new String[]{dbFolders.getDbFolder(), "db-info.xml"});
  }

  @Override
  public String getSynonymsFilePath(FtsSynonymDictionaryType type) {
    // Both synonym files live in the folder registered for the dictionaries manager. Any type
    // other than Dynamic maps to the static file.
    String folderPath = dbFolders.getServiceFolder(IFtsDbDictionariesManager.class);
    if (type == FtsSynonymDictionaryType.Dynamic) {
      return Fn.buildPath(new String[]{folderPath, "dynamic-synonyms.xml"});
    }

    return Fn.buildPath(new String[]{folderPath, "static-synonyms.xml"});
  }
}
