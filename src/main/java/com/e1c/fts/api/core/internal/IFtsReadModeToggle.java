/*
 * Switches the idle indices of a database to read mode.
 */
package com.e1c.fts.api.core.internal;

import com.e1c.base.concurrent.ICancellationChecker;

public interface IFtsReadModeToggle
{
    /** Count of the indices switched. */
    int tryToggleToReadMode(ICancellationChecker cancel);
}
