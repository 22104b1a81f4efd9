/*
 * Creates the change log of a database in the folder reserved for it.
 */
package com.e1c.fts.api.changes;

import com.e1c.fts.api.storage.IFtsDbFoldersInfo;

public interface IFtsChangeLogFactory
{
    IFtsDbChangeLogEx createChangeLog(IFtsDbFoldersInfo foldersInfo);
}
