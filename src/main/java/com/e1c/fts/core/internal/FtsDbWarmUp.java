/*
 * Warms up the indices of one database after a period of inactivity, calling each idle index's
 * tryWarmUp with the configured percentage. A call returns 0 without work if the last warm-up
 * ended less than idleTime ago, the database is not loaded, or a query ran within idleTime.
 * Otherwise it returns how many indices reported success.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.BoxedInt;
import com.e1c.base.collection.ILineList;
import com.e1c.base.concurrent.ICancellationChecker;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.Duration;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.internal.IFtsDbWarmUp;
import com.e1c.fts.core.FtsIndexWarmUpConfig;
import com.e1c.meta.UnixMillis;

import java.util.Objects;
import java.util.concurrent.CancellationException;

public class FtsDbWarmUp implements IFtsDbWarmUp
{
	protected final IFtsDatabase db;
	protected final FtsIndexWarmUpConfig cfg;
	/**
	 * End time of the last finished pass, 0 before the first one; read and written only through
	 * the synchronized accessors.
	 */
	@UnixMillis
	protected long lastWarmUpTime = 0;

	public FtsDbWarmUp(IFtsDatabase db, FtsIndexWarmUpConfig cfg)
	{
		this.db = Objects.requireNonNull(db);
		this.cfg = Objects.requireNonNull(cfg);
	}

	@Override
	public int tryWarmUp(ICancellationChecker cancel) throws CancellationException
	{
		long idleTime = cfg.idleTime.toMillis();
		final long startTime = System.currentTimeMillis();
		if (startTime - lastWarmUpTime() < idleTime)
			return 0;

		if (db.isNotLoaded())
			return 0;

		BoxedInt countWarmed = BoxedInt.of(0);
		BoxedInt totalCount = BoxedInt.of(0);

		if (startTime - db.getTimePoints().lastQueryTimePoint() < idleTime)
			return 0;

		ILineList<IFtsIndex> indices = db.selectAvailableIndices(null);
		for (IFtsIndex index : indices)
		{
			cancel.check();
			totalCount.value++;
			long lastActivity = index.getChangesInfo().lastUpdatedTimePoint();
			long idle = startTime - lastActivity;
			// Example: with idleTime 60000 ms and an update 20000 ms before startTime, idle is
			// 20000, so the index counts in totalCount but is not warmed.
			if (idle >= idleTime && index.tryWarmUp(cfg.warmUpPercent))
			{
				countWarmed.value++;
			}
		}

		long endTime = System.currentTimeMillis();
		// Set only after the loop completes, so a cancellation from check() leaves the old time
		// and the next call may try again.
		lastWarmUpTime(endTime);

		long duration = endTime - startTime;

		if (duration < 1_000)
			return countWarmed.value;

		if (countWarmed.value != 0)
		{
			ILightLog log = db.getLogger();
			log.info(() -> "Database warmed. Db: " + db.getDbName() + ", time: " + Duration.ofMillis(duration)
			        + ", total indices: " + totalCount.value + ", warmed indices: " + countWarmed.value
			        + ", warm percent: " + cfg.warmUpPercent);
		}
		
		return countWarmed.value;
	}

	protected long lastWarmUpTime()
	{
		synchronized (this)
		{
			return lastWarmUpTime;
		}
	}

	protected void lastWarmUpTime(@UnixMillis long newTime)
	{
		synchronized (this)
		{
			lastWarmUpTime = newTime;
		}
	}
}
