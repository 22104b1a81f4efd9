/*
 * All databases kept under the root folders (and at custom paths), by name.
 */
package com.e1c.fts.api.storage;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.FtsDbInitParams;

public interface IFtsStorage
{
    /** Throws FtsDbNotFoundException for an unknown name. */
    IFtsDbFilesInfo getDbFilesInfo(String dbName);

    MaybeNew<IFtsDbFilesInfo> createDbFilesInfo(FtsDbInitParams params);

    MaybeNew<IFtsDbFilesInfo> createDbFilesInfo(String customDbPath, FtsDbInitParams params);

    /** Forgets a database at a custom path; false for others. */
    boolean forgetCustomDb(String dbName);

    boolean removeEmptyDatabase(String dbName);

    IReadList<String> getDbNames();
}
