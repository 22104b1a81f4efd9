/*
 * Options of finishing a reindex; MakeBackup keeps the replaced index data as a backup.
 */
package com.e1c.fts.api.storage;

import com.e1c.base.Flags;

public class FinishReindexFlags extends Flags<FinishReindexFlags>
{
    public static final FinishReindexFlags None = new FinishReindexFlags(0);
    public static final FinishReindexFlags MakeBackup = new FinishReindexFlags(1);

    public FinishReindexFlags(int flags)
    {
        super(flags);
    }
}
