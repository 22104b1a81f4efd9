/*
 * Options of clearing a database: which logs go together with its indices.
 */
package com.e1c.fts.api.core;

import com.e1c.base.Flags;

public class ClearDbFlags extends Flags<ClearDbFlags>
{
    public static final ClearDbFlags None = new ClearDbFlags(0);
    public static final ClearDbFlags RemoveChangeLogs = new ClearDbFlags(1);
    public static final ClearDbFlags RemoveTechLogs = new ClearDbFlags(2);
    public static final ClearDbFlags RemoveAllLogs = new ClearDbFlags(1 | 2);

    public ClearDbFlags(int flags)
    {
        super(flags);
    }
}
