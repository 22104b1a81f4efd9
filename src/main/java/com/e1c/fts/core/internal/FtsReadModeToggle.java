/*
 * Switches a database's indices into read mode once they have gone without updates for the
 * configured idle time. Each tryToggleToReadMode pass visits every available index and toggles the
 * idle ones. It also records the earliest update time among indices that stayed writable, so later
 * calls return at once until that index could have gone idle. Toggled names and the first and
 * latest toggle times build up in fields guarded by this object's monitor, and logStatistics reads
 * them to batch its log output.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.concurrent.ICancellationChecker;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.Duration;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.internal.IFtsReadModeToggle;
import com.e1c.meta.Experimental;
import com.e1c.meta.UnixMillis;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

@Experimental("Предположительно, это увеличит производительность поиска, но пока не протестировано (07.07.2021).")
public class FtsReadModeToggle implements IFtsReadModeToggle {

    /**
     * Minimum time without updates before an index may be toggled, also the minimum gap between
     * full scans.
     */
    protected Duration idleTime;
    /**
     * Names toggled since the last reset; a name is removed again when its index is seen writable
     * and recently updated.
     */
    protected final Set<String> toggledToReadMode = new HashSet<>();
    /**
     * Time of the first toggle in the current logging window; 0 only until the first addIndex.
     */
    protected @UnixMillis long startTime = 0;
    /**
     * Time of the most recent toggle.
     */
    protected @UnixMillis long endTime = 0;
    protected @UnixMillis long oldestActivityTime = 0; // 0, so that the first call always checks all indices.
    protected final IFtsDatabase db;

    public FtsReadModeToggle(IFtsDatabase db, Duration idleTime) {
        this.idleTime = Objects.requireNonNull(idleTime);
        this.db = Objects.requireNonNull(db);
        this.oldestActivityTime = 0;
    }

    @Override
    public int tryToggleToReadMode(ICancellationChecker cancel) throws CancellationException {
        var counts = new OneCheckResults();

        counts.currentTime = System.currentTimeMillis();
        counts.wasInReadMode = 0;
        counts.countIndices = 0;
        counts.toggleToReadMode = 0;
        // Long.MAX_VALUE is a sentinel meaning no index was left writable in this pass.
        counts.oldestActivityTime = Long.MAX_VALUE;
        long idleTime = this.idleTime.toMillis();

        synchronized (this) {
            // Skip the scan while even the oldest writable index seen last time cannot be idle
            // yet: with a 10-minute idle time and oldest activity 3 minutes ago, calls in the next
            // 7 minutes return 0.
            if (counts.currentTime - oldestActivityTime < idleTime) {
                return 0;
            }
        }

        // The callback runs outside the lock, so each helper that touches shared state takes the
        // lock itself.
        this.db.forEachAvailableIndex((IFtsIndex index) -> {
            // A cancellation throws out of the scan, leaving the shared oldestActivityTime
            // unchanged.
            cancel.check();
            counts.countIndices += 1;
            long lastActivity = index.getChangesInfo().lastUpdatedTimePoint();
            long idle = counts.currentTime - lastActivity;
            // Indices already in read mode are only counted; the set of toggled names is not
            // touched for them.
            if (index.isReadMode()) {
                counts.wasInReadMode += 1;
            } else if (idle < idleTime) {
                removeIndex(index.getIndexName());
                if (counts.oldestActivityTime > lastActivity)
                    counts.oldestActivityTime = lastActivity;
            } else {
                if (index.trySetReadMode()) {
                    counts.toggleToReadMode += 1;
                    addIndex(index.getIndexName(), counts.currentTime);
                } else {
                    removeIndex(index.getIndexName());
                    if (counts.oldestActivityTime > lastActivity)
                        counts.oldestActivityTime = lastActivity;
                }
            }
        });

        synchronized (this) {
            if (counts.oldestActivityTime != Long.MAX_VALUE) {
                this.oldestActivityTime = counts.oldestActivityTime;
            } else {
                // With nothing left writable, the next scan waits one idle time after the latest
                // toggle; if nothing was ever toggled this stays 0 and every call scans.
                this.oldestActivityTime = this.endTime;
            }
        }
        if (counts.toggleToReadMode > 0)
            logStatistics(counts);

        return counts.toggleToReadMode;
    }

    protected static class OneCheckResults {
        public long currentTime;
        public int toggleToReadMode;
        public int wasInReadMode;
        public int countIndices;
        public @UnixMillis long oldestActivityTime;
    }

    /**
     * Called after a pass that toggled at least one index, with count covering all toggles since
     * the last reset.
     */
    protected void logStatistics(OneCheckResults counts) {

        int count = 0;
        long mins = 0;

        synchronized (this) {
            count = this.toggledToReadMode.size();
            mins = TimeUnit.MILLISECONDS.toMinutes(this.endTime - this.startTime);
        }

        if (count == 0) {
            return;
        }

        // A summary is logged at info once 10 names have built up or the first-to-latest toggle
        // span exceeds 30 minutes. The window is then reset, and its other figures come from this
        // pass only; otherwise only this pass is traced.
        if (count >= 10 || mins > 30) {
            resetIndices();
            int toggleToReadMode = count;
            ILightLog log = this.db.getLogger();
            log.info(() -> " Db: " + this.db.getDbName()
                    + ", indices toggled to read mode: " + toggleToReadMode
                    + ", was in read mode: " + counts.wasInReadMode
                    + ", total count: " + counts.countIndices
            );
        } else {
            if (counts.toggleToReadMode > 0) {
                ILightLog log = this.db.getLogger();
                log.trace(() -> " Db: " + this.db.getDbName()
                        + ", indices toggled to read mode: " + counts.toggleToReadMode
                        + ", was in read mode: " + counts.wasInReadMode
                        + ", total count: " + counts.countIndices
                );
            }
        }
    }

    protected void removeIndex(String indexName) {
        synchronized (this) {
            this.toggledToReadMode.remove(indexName);
        }
    }

    /**
     * startTime is set here only on the very first toggle, because resetIndices later gives it the
     * non-zero endTime.
     */
    protected void addIndex(String indexName, long curTime) {
        synchronized (this) {
            this.toggledToReadMode.add(indexName);
            if (this.startTime == 0) {
                this.startTime = curTime;
            }
            this.endTime = curTime;
        }
    }

    protected void resetIndices() {
        synchronized (this) {
            this.toggledToReadMode.clear();
            // The next window is measured from the latest toggle.
            this.startTime = this.endTime;
        }
    }
}
