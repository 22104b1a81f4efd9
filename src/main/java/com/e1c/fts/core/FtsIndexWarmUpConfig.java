/*
 * Settings of index warm-up: after idleTime without activity, warmUpPercent of an index is pre-read.
 * The same idle time switches indices to read mode.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.time.Duration;

public class FtsIndexWarmUpConfig extends SimpleConfig<FtsIndexWarmUpConfig>
{
    public int warmUpPercent = 10;
    public Duration idleTime = Duration.ofMinutes(10);
}
