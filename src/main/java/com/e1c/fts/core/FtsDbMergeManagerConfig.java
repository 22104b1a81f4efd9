/*
 * Settings of the forced merge of a database: how long it must be idle and in which hours of the
 * day an implicit merge may start.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.time.DayHours;
import com.e1c.base.time.Duration;

public class FtsDbMergeManagerConfig extends SimpleConfig<FtsDbMergeManagerConfig>
{
    public Duration idleTime = Duration.ofHours(1);
    public DayHours preferredMergeHours = new DayHours(1, 5);
}
