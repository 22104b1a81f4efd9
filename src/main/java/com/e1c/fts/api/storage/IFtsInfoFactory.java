/*
 * Creates the finders and file descriptions of databases.
 */
package com.e1c.fts.api.storage;

public interface IFtsInfoFactory
{
    IFtsDbFinder createDbFinder(String rootFolder);

    IFtsDbFilesInfo createDbFilesInfo(FtsDbLocation dbLocation);

    IFtsDbFilesInfo createDbFilesInfo(String dbName, String customDbPath);
}
