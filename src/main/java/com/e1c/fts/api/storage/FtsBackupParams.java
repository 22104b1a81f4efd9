/*
 * One backup of index data: which folder was moved, where to and when.
 */
package com.e1c.fts.api.storage;

import com.e1c.base.io.ICompoundPath;
import com.e1c.base.time.IDateTime;

public class FtsBackupParams
{
    public String indexName;
    public String indexFolderPath;
    public IDateTime backupTime;
    public ICompoundPath backupFolderPath;
}
