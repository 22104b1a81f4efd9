/*
 * Registration, clearing, closing and removal of databases, and stopping the service.
 */
package com.e1c.fts.api.facade;

import com.e1c.base.MustClose;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.dictionaries.IFtsAllDictionaries;

public interface IFtsAdminFacade
{
    /** True when the database was created by this call. */
    boolean registerDb(FtsDbInitParams dbParams);

    boolean registerDb(String customDbPath, FtsDbInitParams dbParams);

    /** The dictionaries are saved and applied only to a database created by this call. */
    boolean registerDb(FtsDbInitParams dbParams, MustClose<IFtsAllDictionaries> dictionaries);

    boolean registerDb(String customDbPath, FtsDbInitParams dbParams, MustClose<IFtsAllDictionaries> dictionaries);

    /** False for an unknown database. */
    boolean clearDb(String dbName);

    /** False when the database was not open. */
    boolean closeDb(String dbName);

    void removeDb(String dbName);

    void stop();

    boolean stopped();

    /** True while the service can be used. */
    boolean acquire();
}
