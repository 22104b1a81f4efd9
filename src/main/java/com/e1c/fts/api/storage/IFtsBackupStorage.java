/*
 * Moves index data folders aside as backups and removes them.
 */
package com.e1c.fts.api.storage;

public interface IFtsBackupStorage
{
    String getBackupFolder();

    FtsBackupParams backupIndex(String indexDataPath);

    void removeBackup(FtsBackupParams params);
}
