/*
 * Warms up the idle indices of a database so that the next query is fast.
 */
package com.e1c.fts.api.core.internal;

import com.e1c.base.concurrent.ICancellationChecker;

public interface IFtsDbWarmUp
{
    /** Count of the indices warmed up. */
    int tryWarmUp(ICancellationChecker cancel);
}
