/*
 * Options of a database state calculation; FSync flushes index files before their sizes are read.
 */
package com.e1c.fts.api.core;

import com.e1c.base.Flags;

public class CalcStateFlags extends Flags<CalcStateFlags>
{
    public static final CalcStateFlags None = new CalcStateFlags(0);
    public static final CalcStateFlags FSync = new CalcStateFlags(1);

    public CalcStateFlags(int flags)
    {
        super(flags);
    }
}
