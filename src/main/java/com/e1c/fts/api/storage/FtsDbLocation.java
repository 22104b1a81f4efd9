/*
 * Where a database lives: a root folder, the relative path up to the folder named after the
 * database (encoded) and the relative path from there to its data folder.
 */
package com.e1c.fts.api.storage;

public class FtsDbLocation
{
    public final String rootFolderPath;
    public final String dbNameRelativePath;
    public final String dbDataRelativePath;
    public final String dbName;

    public FtsDbLocation(String rootFolderPath, String dbNameRelativePath, String dbDataRelativePath, String dbName)
    {
        this.rootFolderPath = rootFolderPath;
        this.dbNameRelativePath = dbNameRelativePath;
        this.dbDataRelativePath = dbDataRelativePath;
        this.dbName = dbName;
    }
}
