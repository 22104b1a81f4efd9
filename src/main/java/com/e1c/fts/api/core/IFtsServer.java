/*
 * Registry of the databases of the server: opens, creates, closes and removes them by name.
 */
package com.e1c.fts.api.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;

import java.io.Closeable;

public interface IFtsServer extends Closeable
{
    IFtsDatabase getOrOpenDatabase(String dbName);

    boolean isDbRegistered(String dbName);

    FtsDbParams getDbParams(String dbName);

    ILineList<IFtsDatabase> getAllDatabases();

    MaybeNew<IFtsDatabase> getOrCreateDatabase(String customDbPath, FtsDbInitParams initParams);

    MaybeNew<IFtsDatabase> getOrCreateDatabase(FtsDbInitParams initParams);

    void removeDb(String dbName);

    boolean closeDb(String dbName);

    @Override
    void close();
}
