/*
 * Tracks which indexes of one database are busy with an operation, keeping at most one processing
 * record per index name. beginProcessing registers a record and endProcessing removes it. Each
 * runs a caller-supplied command inside the same atomic map update, then wakes threads that are
 * waiting on the map's monitor. waitForCompletionProcessing polls under that monitor until no
 * matching record remains or its timeout runs out.
 */
package com.e1c.fts.core;

import com.e1c.base.BoxedInt;
import com.e1c.base.exception.UncheckedError;
import com.e1c.core.collection.LineList;
import com.e1c.core.time.TimeoutState;
import com.e1c.fts.api.core.internal.IFtsIndexProcessing;
import com.e1c.fts.api.core.internal.IFtsIndexProcessingInfo;
import com.e1c.fts.api.exception.FtsIndexLockedException;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class FtsIndexProcessing implements IFtsIndexProcessing
{
    protected final ConcurrentMap<String, IFtsIndexProcessingInfo> processing;

    protected final String dbName;

    public FtsIndexProcessing(String dbName)
    {
        this.processing = new ConcurrentHashMap<>();
        this.dbName = Objects.requireNonNull(dbName);
    }


    public boolean hasProcessing(String idxName) {
        return processing.containsKey(idxName);
    }

    public boolean noProcessing(String idxName) {
        return !processing.containsKey(idxName);
    }

    public IFtsIndexProcessingInfo getProcessingInfo(String idxName) {
        return processing.get(idxName);
    }

    @Override
    public LineList<String> getIndicesInProcessing()
    {
        LineList<String> names = new LineList<>(processing.size());
        processing.forEach((n, t) -> names.add(n));
        return names;
    }

    @Override
    public LineList<String> getIndicesInProcessing(Predicate<IFtsIndexProcessingInfo> filter)
    {
        LineList<String> names = new LineList<>(processing.size());
        processing.forEach((n, t) -> {
            if (filter.test(t)) {
                names.add(n);
            }
        });
        return names;
    }

    /**
     * Compares exact classes, so records whose class is a subclass of processingType are not
     * listed.
     */
    public LineList<String> getIndicesInProcessing(Class<?> processingType)
    {
        LineList<String> names = new LineList<>();
        processing.forEach((n, t) -> {
            if (t.getClass() == processingType) {
                names.add(n);
            }
        });
        return names;
    }

    public boolean anyInProcess() {
        return processing.size() > 0;
    }

    public boolean anyInProcess(Predicate<IFtsIndexProcessingInfo> filter)
    {
        if (processing.isEmpty()) {
            return false;
        }
        for (IFtsIndexProcessingInfo info : processing.values())
        {
            if (filter.test(info)) {
                return true;
            }
        }
        return false;
    }

    public boolean noProcessing() {
        return processing.size() == 0;
    }

    public boolean waitForCompletionProcessing(int timeoutMillis, String indexName)
    {
        return waitForCompletionProcessing((t) -> t.getIndexName().equals(indexName), timeoutMillis);
    }

    @Override
    public boolean waitForCompletionProcessing(int timeoutMillis) {
        return waitForCompletionProcessing((t) -> true, timeoutMillis);
    }

    public boolean waitForCompletionProcessing(Predicate<IFtsIndexProcessingInfo> filter, int timeoutMillis)
    {
        // Fast path without locking: if no record matches, it returns true at once, even with a
        // zero timeout.
        if (!anyInProcess(filter)) {
            return true;
        }
        var timeout = new TimeoutState(timeoutMillis);
        synchronized (processing)
        {
            // woken by begin/endProcessing, re-checked at least every 500 ms
            do
            {
                try
                {
                    // Each wait is capped at 500, so a notify sent between the first check and
                    // entering the monitor delays the waiter by no more than that. With a timeout
                    // of 1200, the waits last at most 500, 500 and 200. Each wait lasts at least 1,
                    // since wait(0) would wait for a notify with no limit.
                    processing.wait(Math.max(1, Math.min(500, timeout.remain())));
                    if (!anyInProcess(filter)) {
                        return true;
                    }
                }
                catch (InterruptedException e) {
                    throw UncheckedError.wrapError(e);
                }
                timeout.refresh();
            }
            while (!timeout.isTimeout());
            return false;
        }
    }

    public boolean endProcessing(String indexName, Class<?> processingType, Consumer<String> cmd)
    {
        // The lambda cannot assign a local variable, so the removal result is passed out through a
        // boxed int.
        var ok = BoxedInt.of(0);
        processing.compute(indexName, (k, v) ->
        {
            // Only a record of exactly processingType is removed. If the record is missing or of
            // another kind, it stays, cmd is not run and the method returns false.
            if (v == null || v.getClass() != processingType) {
                return v;
            }
            ok.value = 1;
            // cmd runs while compute holds the key and before the record disappears, so a
            // beginProcessing call for this name cannot run in between.
            cmd.accept(indexName);
            return null;
        });

        synchronized (processing)
        {
            // Waiters are woken even when nothing was removed; they re-check and go back to
            // waiting.
            processing.notifyAll();
        }

        return ok.value != 0;
    }

    public void beginProcessing(IFtsIndexProcessingInfo info, Consumer<String> cmd) throws FtsIndexLockedException
    {
        // The record is accepted when the name is free, when the same record is registered again,
        // or when the existing record has the same class and the same index. In those cases cmd
        // runs under the key and the new record replaces the old one.
        processing.compute(info.getIndexName(), (String name, IFtsIndexProcessingInfo existing) ->
        {
            if (existing == null) {
                cmd.accept(name);
                return info;
            }
            if (existing == info) {
                cmd.accept(name);
                return info;
            }
            if (existing.getIndex() == info.getIndex() && existing.getClass() == info.getClass()) {
                cmd.accept(name);
                return info;
            }

            // Throwing inside compute leaves the existing record in place, so the name stays held
            // by the other operation.
            throw new FtsIndexLockedException(dbName, name, -1, info.getClass().getSimpleName());
        });

        synchronized (processing)
        {
            processing.notifyAll();
        }
    }

}
