/*
 * Tracks the indices of a database that are busy with a removal or close.
 */
package com.e1c.fts.api.core.internal;

import com.e1c.base.collection.ILineList;

import java.util.function.Predicate;

public interface IFtsIndexProcessing
{
    ILineList<String> getIndicesInProcessing();

    ILineList<String> getIndicesInProcessing(Predicate<IFtsIndexProcessingInfo> filter);

    /** False when some index is still in processing after the timeout. */
    boolean waitForCompletionProcessing(int timeoutMillis);
}
