/*
 * Entry to the full-text search API: administration, server info and facades of one database.
 */
package com.e1c.fts.api.facade;

public interface IFtsFacade extends AutoCloseable
{
    IFtsAdminFacade admin();

    IFtsInfoFacade info();

    IFtsIndexFacade index(String dbName);

    IFtsSearchFacade search(String dbName);

    IFtsDbInfoFacade info(String dbName);

    IFtsDbRemoteCacheFacade cache(String dbName);

    IFtsDictionariesFacade dictionaries(String dbName);

    IFtsChangeLogFacade changeLog(String dbName);

    IFtsIndexingStateFacade indexingState(String dbName);

    IFtsShortLongNamesFacade shortLongNames(String dbName);

    @Override
    void close();
}
