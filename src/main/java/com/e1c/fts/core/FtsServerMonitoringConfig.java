/*
 * Which runtime parameters the server monitoring logs.
 */
package com.e1c.fts.core;

import com.e1c.base.Flags;
import com.e1c.base.config.SimpleConfig;

public class FtsServerMonitoringConfig extends SimpleConfig<FtsServerMonitoringConfig>
{
    /**
     * Bit flags passed to Flags: None carries 0 and UsedMemory carries 1.
     */
    public static class Params extends Flags<Params>
    {
        public static final Params None = new Params(0);
        public static final Params UsedMemory = new Params(1);

        public Params(int flags)
        {
            super(flags);
        }
    }

    /**
     * The default selects no parameter.
     */
    public Params params = Params.None;
}
