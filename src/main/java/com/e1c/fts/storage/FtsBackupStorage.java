/*
 * Moves a full-text index data folder into a timestamped backup folder and later deletes such
 * backups, retrying each file-system step through action repeaters. A backup starts in
 * makeBackupParams, which fixes the index name, the source folder, the current time and a backup
 * path resolved lazily against the container's backup folder. backupIndex then moves the source
 * folder to that path under the move repeater. removeBackup passes the backup folder to
 * Fs.backupFolder under the move repeater and deletes the path that call returns under a separate
 * delete repeater. The index folder container is the only state and supplies the backup folder,
 * date format, database name and index name.
 */
package com.e1c.fts.storage;

import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.exception.FolderNotFoundException;
import com.e1c.base.io.ICompoundPath;
import com.e1c.base.time.IDateTime;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.io.CompoundPath;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.storage.FtsBackupParams;
import com.e1c.fts.api.storage.IFtsBackupStorage;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;

import java.util.Objects;

/**
 * The storage of full-text index backups.
 */
public class FtsBackupStorage implements IFtsBackupStorage {

  //--------------------------- common fields --------------------------------//

  /** The full-text index folder container. */
  protected IFtsIndexFoldersInfo indexFolders;


  public FtsBackupStorage(IFtsIndexFoldersInfo indexFolders) {
    // A null container fails here with NullPointerException, not on a later call.
    this.indexFolders = Objects.requireNonNull(indexFolders);
  }

  //---------------------------- public api ----------------------------------//

  @Override
  public String getBackupFolder() {
    return indexFolders.getBackupFolder();
  }

  @Override
  public FtsBackupParams backupIndex(String indexDataPath) {
    // The parameters are built once, so the time stamp and target path stay the same across every
    // retry of the move.
    return backupIndex(makeBackupParams(indexDataPath));
  }

  @Override
  public void removeBackup(FtsBackupParams params) {
    // get() resolves the compound path at call time. A missing backup folder counts as already
    // removed.
    String backupFolderPath = params.backupFolderPath.get();
    if (!Fs.folderExists(backupFolderPath)) {
      return;
    }

    // The folder is handed to Fs.backupFolder under the move repeater, and only the path in the
    // returned name is deleted.
    Fs.BackupName dir = getMoveFolderRepeater().runtimeRepeat(
        () -> "Move folder '" + backupFolderPath + "'",
        attempt -> Fs.backupFolder(backupFolderPath)
    );

    // Deletion has its own repeater, and deleteFolder returns at once if the path is already gone.
    deleteFolder(dir.fullPath);
  }

  //------------------------ protected methods -------------------------------//

  /**
   * The basic strategy is based on keeping the source index directory.
   *
   * @param name
   *          the source index directory name
   * @param now
   *          the backup time
   *
   * @return the backup folder path
   *
   * @implSpec this action must make a new backup folder name and
   *           return its full path. The uniqueness of the folder name is
   *           determined by the current date time. So a FTS backup
   *           creates per second only one backup of an index data folder.
   */
  protected ICompoundPath makeBackupFolderPath(String name, IDateTime now) {
    // The folder name is the source name, an underscore, then the time formatted by the
    // container's date format. For a source folder idx the result is idx_ followed by that text,
    // so two backups within one format unit get the same name.
    String backupName = name + "_"
        + indexFolders.getDateFormat().get()
            .format(now);
    // The backup folder is passed as a method reference, so it is read from the container when the
    // path is resolved, not when it is built.
    return CompoundPath.of(
        indexFolders::getBackupFolder,
        backupName
    );
  }

  protected FtsBackupParams makeBackupParams(String indexDataPath) {
    FtsBackupParams params = new FtsBackupParams();
    params.indexName = getIndexName();
    params.indexFolderPath = indexDataPath;
    // The time is taken once here and feeds the folder name, so all retries target the same path.
    params.backupTime = DateTime.now();
    params.backupFolderPath = makeBackupFolderPath(
        Fn.getFolderName(params.indexFolderPath),
        params.backupTime
    );

    return params;
  }

  protected FtsBackupParams backupIndex(FtsBackupParams params)
      throws FolderNotFoundException
  {
    IActionRepeater repeater = getMoveFolderRepeater();
    // The whole move is repeated on failure, with eight attempts configured. The returned 1 only
    // satisfies the action's result type.
    repeater.runtimeRepeat(
        () -> "Move folder '" + params.indexFolderPath + "'",
        attempt -> {
          backupIndexInternal(params);
          return 1;
        }
    );

    return params;
  }

  protected void backupIndexInternal(FtsBackupParams params) {
    // If an earlier attempt moved the folder and then failed, the retry gets
    // FolderNotFoundException. The catch accepts the state where the source is gone and the target
    // exists as success, and rethrows in every other case.
    try {
      // Move our current non-active index to the backup folder.
      Fs.moveFolder(params.indexFolderPath, params.backupFolderPath.get());

    } catch (FolderNotFoundException fnfe) {
      // The index folder may have been already moved by a previous attempt.
      // In that case there is nothing to do.
      boolean alreadyMoved = !Fs.folderExists(params.indexFolderPath)
            && Fs.folderExists(params.backupFolderPath.get());

      if (!alreadyMoved) {
        throw fnfe;
      }
    }
  }

  protected void deleteFolder(String folderPath) {
    if (!Fs.folderExists(folderPath)) {
      return;
    }

    // Deletion is configured with more attempts (10) and longer waits than a move, and a new
    // repeater is built on each call.
    ActionRepeater repeater = ActionRepeater
        .builder()
        .setMaxAttempts(10)
        .setWaitGaps(new int[]{100, 200, 300, 400, 500})
        .build();

    repeater.runtimeRepeat(
        () -> "Delete folder '" + folderPath + "'",
        attempt -> {
          // deleteFolderIfExists lets a retry succeed when an earlier attempt already removed the
          // folder.
          Fs.deleteFolderIfExists(folderPath);
          return 1;
        }
    );
  }

  protected IActionRepeater getMoveFolderRepeater() {
    // A new repeater is built on each call, so operations share no retry state.
    return ActionRepeater
        .builder()
        .setMaxAttempts(8)
        .setWaitGaps(new int[]{50, 100, 100, 500, 1000})
        .build();
  }

  public String getDbName() {
    return indexFolders.getDbName();
  }

  public String getIndexName() {
    return indexFolders.getIndexName();
  }
}
