/*
 * One full-text search database: its indices, searcher, change log, locks and services.
 */
package com.e1c.fts.api.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.base.funcs.Act1;
import com.e1c.base.funcs.Consumer;
import com.e1c.base.funcs.Function;
import com.e1c.base.log.ILightLog;
import com.e1c.fts.api.changes.IFtsDbChangeLogEx;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;

import java.io.Closeable;

public interface IFtsDatabase extends IFtsDbName, Closeable
{
    /** True while no index has been opened in this session. */
    boolean isNotLoaded();

    void preloadIndices();

    <TResult> TResult useChangeLog(Function<IFtsDbChangeLogEx, TResult> changeLog);

    IFtsDbFoldersInfo getDbFoldersInfo();

    /**
     * Runs sync with this database passed in, so the callback works on the locked database rather
     * than a captured reference.
     */
    void readLock(Act1<IFtsDatabase> sync);

    void writeLock(Act1<IFtsDatabase> sync);

    /**
     * The MaybeNew result tells the caller whether this call created the index or found an
     * existing one.
     */
    MaybeNew<IFtsIndex> getOrCreateIndex(String indexName);

    /**
     * Unlike getOrCreateIndex, this lookup never creates an index.
     */
    IFtsIndex getExistingIndex(String indexName);

    boolean isIndexExists(String indexName);

    ILineList<String> getIndexNames();

    /**
     * The filter may be null, as the annotation marks.
     */
    ILineList<String> getIndexNames(@Nullable FtsIndexFilter filter);

    boolean isEmpty();

    /**
     * Takes the same nullable filter as getIndexNames but returns index objects rather than names.
     */
    ILineList<IFtsIndex> selectAvailableIndices(@Nullable FtsIndexFilter filter);

    void forEachAvailableIndex(Consumer<IFtsIndex> nextIndex);

    IFtsSearcher getSearcher();

    ILightLog getLogger();

    FtsDbParams getDbParams();

    boolean isClosed();

    /**
     * Redeclared without a throws clause, so callers can close the database without handling
     * IOException.
     */
    @Override
    void close();

    IFtsDbUserServices getUserServices();

    IFtsDbSystemServices getSystemServices();

    IFtsDbTimePoints getTimePoints();

    /**
     * Returns null when no service of that type is found. T is inferred from the call site and is
     * not checked against serviceType by the signature, so a wrong target type fails only at the
     * assignment.
     */
    @ReturnNull
    <T> T findService(Class<?> serviceType);

    /** As findService, but throws FtsNotFoundException instead of giving null. */
    <T> T getService(Class<?> serviceType);
}
