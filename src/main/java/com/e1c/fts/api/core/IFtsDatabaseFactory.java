/*
 * Creates a database object over its files.
 */
package com.e1c.fts.api.core;

import com.e1c.fts.api.storage.IFtsDbFilesInfo;

public interface IFtsDatabaseFactory
{
    IFtsDatabase createFtsDatabase(IFtsDbFilesInfo dbInfo);
}
