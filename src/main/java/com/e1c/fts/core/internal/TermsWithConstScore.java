/*
 * Keeps the set of very frequent terms in a database's content field; needConstScore reports
 * whether a term is in it. updateTermStatistics rebuilds the set from the top 200 terms, keeps
 * them only if the first entry occurs in at least 100,000 documents, and records the summed
 * runtime change count of all available indices. isTimeToUpdate, evaluated at most once per 20
 * minutes, uses the time since the last update and the growth of that count to decide when a
 * rebuild is due. Volatile fields and a concurrent map let lookups run alongside an update.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.BoxedLong;
import com.e1c.base.collection.ILineList;
import com.e1c.base.time.Duration;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.internal.IFtsTermsWithConstScoreUpdater;
import com.e1c.fts.api.model.FtsHighFreqTerms;
import com.e1c.fts.api.model.FtsTermStats;
import com.e1c.fts.api.search.IFtsTermStatistics;
import com.e1c.lucene.query.api.ITermsWithConstScore;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class TermsWithConstScore implements ITermsWithConstScore, IFtsTermsWithConstScoreUpdater {

    protected ConcurrentHashMap<String, FtsTermStats> terms = new ConcurrentHashMap<>();
    protected volatile long lastUpdated = 0;
    protected volatile long lastCheck = 0;
    protected final IFtsDatabase db;
    protected volatile long countRuntimeChanges = 0;
    protected final Duration maxDelayBetweenUpdates = Duration.ofDays(7);
    protected final Duration maxDelayBetweenCheck = Duration.ofMinutes(20);

    public TermsWithConstScore(IFtsDatabase db) {
        this.db = Objects.requireNonNull(db);
    }

    @Override
    public FtsHighFreqTerms updateTermStatistics() {

        // Set before any early return, so even an empty result restarts the interval measured by
        // isTimeToUpdate.
        this.lastUpdated = System.currentTimeMillis();

        IFtsTermStatistics termsExtractor = this.db.findService(IFtsTermStatistics.class);

        if (termsExtractor == null)
            return getEmptyHighFreqTerms();

        ILineList<IFtsIndex> indices = this.db.selectAvailableIndices(null);
        FtsHighFreqTerms hiTerms = termsExtractor.getHighFreqTerms(200, "content", this.db.getDbName(), indices);

        if (hiTerms.terms.length == 0) {
            this.terms.clear();
            return getEmptyHighFreqTerms();
        }

        // Only the first entry's document frequency is checked; below 100,000 the set is emptied.
        if (hiTerms.terms[0].docFreq < 100_000) {
            this.terms.clear();
            return getEmptyHighFreqTerms();
        }

        // Between clear and the puts, concurrent lookups can see a partial set.
        this.terms.clear();
        for (FtsTermStats t : hiTerms.terms) {
            this.terms.put(t.term, t);
        }

        // A boxed counter is used because the lambda cannot assign a local variable.
        BoxedLong countChanges = BoxedLong.of(0);
        this.db.forEachAvailableIndex((IFtsIndex index) -> {
            countChanges.value += index.getChangesInfo().getCountRuntimeChanges();
        });
        this.countRuntimeChanges = countChanges.value;

        return hiTerms;
    }

    protected final FtsHighFreqTerms getEmptyHighFreqTerms() {
        FtsHighFreqTerms empty = new FtsHighFreqTerms();
        empty.dbName = this.db.getDbName();
        empty.field = "content";
        return empty;
    }

    @Override
    public boolean isTimeToUpdate() {

        long now = System.currentTimeMillis();
        if (now - this.lastCheck < this.maxDelayBetweenCheck.toMillis())
            return false;

        // Recorded before any further check, so a false answer still postpones the next evaluation
        // by 20 minutes.
        this.lastCheck = now;

        // A database that has never been queried is not updated.
        if (this.db.getTimePoints().lastQueryTimePoint() == 0)
            return false;

        long lastUpdatedDb = this.db.getTimePoints().lastUpdatedTimePoint();

        if (lastUpdatedDb == 0) {
            return false;
        }

        // No database update after the last rebuild means nothing to refresh.
        if (lastUpdatedDb <= this.lastUpdated) {
            return false;
        }

        long delay = lastUpdatedDb - this.lastUpdated;

        if (delay > this.maxDelayBetweenUpdates.toMillis()) {
            return true;
        }

        BoxedLong currentChanges = BoxedLong.of(0);
        this.db.forEachAvailableIndex((IFtsIndex index) -> {
            currentChanges.value += index.getChangesInfo().getCountRuntimeChanges();
        });

        long prevChanges = this.countRuntimeChanges;
        int percent = indexUpdatedPercent(prevChanges, currentChanges.value);

        // With the 7-day limit the thresholds are: over 20% change at any age, over 10% after 3.5
        // days, over 5% after 1.75 days.
        if (percent > 20) {
            return true;
        }
        if (percent > 10 && delay > this.maxDelayBetweenUpdates.toMillis() / 2) {
            return true;
        }
        if (percent > 5 && delay > this.maxDelayBetweenUpdates.toMillis() / 4) {
            return true;
        }

        return false;
    }

    /**
     * Returns the change as a percentage of the larger count, whichever order the arguments come
     * in: 800 and 1000 give 100*200/1000 = 20, which isTimeToUpdate does not treat as over 20.
     */
    protected static int indexUpdatedPercent(long prevCount, long newCount) {
        if (prevCount > newCount) {
            long t = prevCount;
            prevCount = newCount;
            newCount = t;
        }
        // If the larger count is 0, the result is 0 when both counts are equal and 100 otherwise.
        if (newCount == 0)
            return prevCount != 0 ? 100 : 0;
        return (int) (100 * (newCount - prevCount) / newCount);
    }

    public boolean needConstScore(String term) {
        return this.terms.get(term) != null;
    }
}
