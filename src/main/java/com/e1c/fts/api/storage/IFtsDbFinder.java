/*
 * Finds the databases under one root folder and places new ones there.
 */
package com.e1c.fts.api.storage;

import com.e1c.base.collection.ILineList;
import com.e1c.meta.ReturnNull;

public interface IFtsDbFinder
{
    /** Null when a folder for the name already exists. */
    @ReturnNull
    FtsDbLocation makeDbLocation(String dbName);

    @ReturnNull
    FtsDbLocation findExistingDataBase(String dbName);

    ILineList<FtsDbLocation> findDataBases();
}
