/*
 * Runs a caller-supplied action over a list in parallel. The list is split into at most
 * maxNumThreads contiguous portions, each processed on its own thread. The call waits for every
 * thread, then raises the errors the actions added to a list shared by all of them as one group.
 * maxNumThreads must be positive, since it becomes the divisor when sizing portions.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.exception.AggregateException;
import com.e1c.core.concurrent.ThreadJoin;
import com.e1c.core.concurrent.ThreadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ParallelListProcessing<T> {

    protected String threadNamePrefix = "";
    protected int maxNumThreads = 32;

    public ParallelListProcessing(String threadNamePrefix, int maxNumThreads) {
        this.threadNamePrefix = Objects.requireNonNull(threadNamePrefix);
        this.maxNumThreads = maxNumThreads;
    }

    public void doActionWithItems(List<T> items, IActionWithItems<T> action) {
        List<List<T>> portions = splitItemsToPortions(items, this.maxNumThreads);
        doActionWithPortions(portions, action);
    }

    protected void doActionWithPortions(List<List<T>> portions, IActionWithItems<T> action) {
        List<Thread> threads = new ArrayList<>();
        // The same list is handed to every portion's action, which is how failures reach the
        // caller. It is synchronized, since portions may add errors at the same time.
        List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
        int n = 0;
        for (List<T> portion : portions) {
            // Threads are named with the prefix plus 1, 2, 3 and so on, in portion order.
            threads.add(ThreadTask.start(this.threadNamePrefix + ++n, () -> {
                action.apply(portion, errors);
                return true;
            }));
        }
        ThreadJoin.joinAll(threads);
        // Errors are raised only after all threads have joined, so every portion's failures are
        // collected first.
        AggregateException.tryThrowGroup(errors);
    }

    protected <T> List<List<T>> splitItemsToPortions(List<T> items, int maxNumThreads) {
        final List<List<T>> portions = new ArrayList<>();
        if (items.isEmpty()) {
            return portions;
        }
        final int nThreads = Math.min(items.size(), maxNumThreads);
        // Round up so that no more than nThreads portions are produced
        final int portion = (items.size() + nThreads - 1) / nThreads;
        for (int from = 0; from < items.size(); ) {
            int to = Math.min(from + portion, items.size());
            // subList returns views of the input, so the input list must not be structurally
            // changed while the threads run.
            portions.add(items.subList(from, to));
            from = to;
        }
        return portions;
    }

    public interface IActionWithItems<T> {
        void apply(List<T> portion, List<Exception> errors);
    }
}
