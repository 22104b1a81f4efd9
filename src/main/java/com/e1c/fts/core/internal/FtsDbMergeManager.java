/*
 * Schedules and runs background force-merges of a database's full-text indices. A call to
 * forceMerge first passes a timing check in isTimeToStartMerge, which looks at idle time since the
 * last finished run and, for non-explicit requests, the preferred hours. It then sets
 * forceMergeRunning under sync and submits a ForceMergeTask to the executor. The task walks the
 * index names and merges each allowed index, recording segment counts and durations. It always
 * hands a MergeResultsInfo to onMergeCompleted, which clears the flag, stores the run's start and
 * end times and logs the outcome. Explicit requests also feed ExplicitMergeCounter, which can move
 * the start of the preferred-hours window.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.BoxedValue;
import com.e1c.base.Explicit;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.concurrent.ITaskExecutor;
import com.e1c.base.log.ILightLog;
import com.e1c.base.log.ILogFunc;
import com.e1c.base.time.DayHours;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.CallableTask;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.internal.IFtsDbMergeManager;
import com.e1c.fts.api.core.internal.IFtsIndexMerger;
import com.e1c.fts.api.core.internal.IFtsIndexSegmentsInfo;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.fts.core.FtsDbMergeManagerConfig;
import com.e1c.meta.Async;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.UnixMillis;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * <p>The default implementation of {@link IFtsDbMergeManager}.</p>
 */
public class FtsDbMergeManager implements IFtsDbMergeManager {

	/**
	 * Creates a new {@code FtsDbMergeManager}.
	 *
	 * @param cfg the configuration of merging process
	 * @param dbSupplier provides access to merged database
	 * @param taskExecutor provides an instance of {@code ITaskExecutor}
	 */
	public FtsDbMergeManager(FtsDbMergeManagerConfig cfg, Supplier<IFtsDatabase> dbSupplier, Supplier<ITaskExecutor> taskExecutor) {
		// The manager works on its own clone of the configuration. The preferred hours are copied
		// into a field so they can be replaced at runtime under sync without touching cfg.
		this.cfg = cfg.clone();
		this.databaseSupplier = Objects.requireNonNull(dbSupplier);
		this.taskExecutor = Objects.requireNonNull(taskExecutor);
		this.preferredMergeHours = this.cfg.preferredMergeHours; // For easy access.
		this.explicitMergeCounter = new ExplicitMergeCounter();
	}

	@Override
	@Async
	public boolean forceMerge(Explicit explicit) {
		// The timing check runs before the database and its index names are fetched, so a rejected
		// request does no lookup. If the supplier yields no database, the method returns false.
		long now = getCurrentTimeMillis();
		if (!isTimeToStartMerge(now, explicit))
			return false;
		IFtsDatabase db = this.databaseSupplier.get();
		if (db == null)
			return false;
		IReadList<String> indexNames = db.getIndexNames();
		return forceMergeInternal(now, explicit, indexNames);
	}

	@Override
	@Async
	public boolean forceMerge(Explicit explicit, IReadList<String> indexNames) {
		// This overload skips the early check; forceMergeInternal performs it.
		long now = getCurrentTimeMillis();
		return forceMergeInternal(now, explicit, indexNames);
	}

	@Async
	protected boolean forceMergeInternal(@UnixMillis long now, Explicit explicit, IReadList<String> indexNames) {
		// An explicit request is counted toward the preferred start hour before the timing check.
		// A request rejected here can therefore still shift the preferred hours.
		if (explicit == Explicit.Yes)
			setNextExplicitMergeHour(now);
		if (!isTimeToStartMerge(now, explicit))
			return false;
		// The running flag is checked again under the lock, so only the first of two concurrent
		// callers that both passed the timing check submits a task. The flag stays true until
		// onMergeCompleted clears it.
		synchronized (this.sync) {
			if (this.forceMergeRunning)
				return false;
			this.forceMergeRunning = true;
			this.taskExecutor.get().submit(createForceMergeTask(indexNames));
			return true;
		}
	}

	@Override
	public boolean isTimeToStartMerge(@UnixMillis long time, Explicit explicit) {
		// With Explicit.Yes only idle time counts, and a manager that has never finished a run
		// starts at once (lastCompleted 0). Otherwise, when nothing has finished yet, elapsed time
		// is measured from the database init time point. If the database is null, lastCompleted
		// stays 0, so elapsed is the full epoch time. Example: idleTime 1 h, last run ended at
		// 10:00, now 10:30 → false for either mode.
		if (isForceMergeRunning()) // Sync.
			return false;
		long lastCompleted = getLastTaskEndTime(); // Sync
		if (explicit == Explicit.Yes) {
			if (lastCompleted == 0)
				return true;
			long elapsed = time - lastCompleted;
			return elapsed >= cfg.idleTime.toMillis();
		} else {
			if (lastCompleted == 0) {
				IFtsDatabase db = this.databaseSupplier.get();
				if (db != null)
					lastCompleted = db.getTimePoints().databaseInitTimePoint();
			}
			long elapsed = time - lastCompleted;
			if (elapsed < cfg.idleTime.toMillis())
				return false;
			// A non-explicit merge also needs the current hour of day to fall inside the preferred
			// window.
			int hour = getHour(time);
			return preferredMergeHours().isInRange(hour);
		}
	}

	/**
	 * The scheduling checks and the task timing read the clock through these two methods, so
	 * overriding them changes the clock they see.
	 */
	protected int getHour(long time) {
		return DateTime.of(time).getHour();
	}

	protected long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Checks if it's time to start merging the index.
	 *
	 * @param explicit {@link Explicit.Yes} if merging needs to run explicitly, not only into preferred hours; other
	 * values work like as no explicity, or different not implemented logic depending on the implementation
	 * @return {@code true} if it is time and merging can be started
	 */
	public boolean isTimeToStartMerge(Explicit explicit) {
		return isTimeToStartMerge(getCurrentTimeMillis(), explicit);
	}

	/**
	 * Returns the flag of running merge process.
	 *
	 * @return {@code true} if merging is running
	 */
	@Override
	public boolean isForceMergeRunning() {
		synchronized (this.sync) {
			return this.forceMergeRunning;
		}
	}

	/**
	 * Returns the field {@link #lastTaskEndTime}.
	 *
	 * @return the last merge ending time
	 */
	@Override
	public long getLastTaskEndTime() {
		synchronized (this.sync) {
			return this.lastTaskEndTime;
		}
	}

	/**
	 * Returns the field {@link #lastTaskStartTime}.
	 *
	 * @return the last merge starting time
	 */
	public long getLastTaskStartTime() {
		synchronized (this.sync) {
			return this.lastTaskStartTime;
		}
	}

	/**
	 * Retrieves the preferred merging hours.
	 *
	 * @return the preferred hours range
	 */
	public DayHours preferredMergeHours() {
		synchronized (this.sync) {
			return this.preferredMergeHours;
		}
	}

	/**
	 * Sets the preferred merging hours.
	 *
	 * @param newValue - the new preferred hours range
	 */
	protected void preferredMergeHours(DayHours newValue) {
		synchronized (this.sync) {
			this.preferredMergeHours = newValue;
		}
	}

	/**
	 * Sets the next value of {@link #preferredMergeHours} depending on the explicit merging frequency.
	 *
	 * @param time - the current time when the next explicit merging has been started
	 */
	protected void setNextExplicitMergeHour(@UnixMillis long time) {
		// Once the counter reports three matching explicit merges, the window start moves to that
		// hour and the window length is kept. A log line is written only when the start actually
		// changes and a database is available.
		this.explicitMergeCounter.nextExplicitMerge(time);
		int startHour = this.explicitMergeCounter.preferredStartHour();
		if (startHour >= 0) {
			DayHours hours = preferredMergeHours();
			if (hours.start != startHour) {
			    preferredMergeHours(new DayHours(startHour, hours.count));
			    IFtsDatabase db = this.databaseSupplier.get();
			    if (db != null)
			    db.getLogger().info(() -> "Preferred merge hours changed. start: " + startHour + ", range: " + hours.count);
			}
		}
	}

	/**
	 * Completes the merge process and writes a result to the log.
	 *
	 * @param results information gathered during merging
	 * */
	protected void onMergeCompleted(MergeResultsInfo results) {
		// Flag and times are updated under the lock before any logging, so timing checks see the
		// finished run at once. These updates happen even when the database is gone and nothing is
		// logged.
		synchronized (this.sync) {
			this.forceMergeRunning = false;
			this.lastTaskStartTime = results.jobStartTime;
			this.lastTaskEndTime = results.jobEndTime;
		}
		IFtsDatabase db = this.databaseSupplier.get();
		if (db == null)
			return;
		ILightLog log = db.getLogger();
		// The three marker subclasses select the message, and any other CancellationException is
		// logged as an unknown cause. Every cancellation returns here, before duration or error
		// logging.
		if (results.exception instanceof CancellationException) {
			if (results.exception instanceof DbIsNotChangedException) {
				log.info("Force merge cancelled because db is not changed.");
			} else if (results.exception instanceof ManualCancellingException) {
				log.info("Force merge cancelled manually.");
			} else if (results.exception instanceof DbClosingException) {
				log.info("Force merge cancelled because db was locked or closed.");
			} else {
				log.info("Force merge cancelled by unknown causes.");
			}
			return;
		}

		// A failed run that lasted at least 10 s also gets a warning that some indices may have
		// been merged before the failure. Segment totals were zeroed by the task on this path.
		long totalDuration = results.jobEndTime - results.jobStartTime;
		if (results.exception != null) {
			log.error(() -> "Force merge is broken by exception.\r\nDetails: " + ErrorTools.makeDetailedText(results.exception));
			if (totalDuration >= 10_000) {
				log.warn(() -> "Some data have been merged.  Time: " + Duration.ofMillis(totalDuration));
			}
			return;
		}

		// A run that merged no indices, for example because all were missing or refused, logs
		// nothing more.
		if (results.indices.knownSize() == 0)
			return; // Nothing to merge.
		log.info(() -> "Database merged.  Time: " + Duration.ofMillis(totalDuration) +
				", numSegmentsBefore: " + results.numSegmentsBefore + ", numSegmentsAfter: " + results.numSegmentsAfter + ", numIndices: " + results.indices.knownSize());

		// Print the most slower merges.
		ILogFunc msg = totalDuration <= 30_000 ? log::trace : log::info;
		int count = Math.min(10, results.indices.size());
		if (count > 0) {
			results.indices.sort((o1, o2) -> o1.duration.compareTo(o2.duration) * -1);
			Duration first = results.indices.first().duration;
			if (first.toMillis() > 1000) { // Slower than 1 second
				msg.log(() -> "Most slower merges: ");
				for (int i = 0; i < count; i++) {
					OneIndexMergedInfo index = results.indices.get(i);
					msg.log(() -> "    " + "Index: " + index.indexName + ", Time: " + index.duration + ", numSegmentsBefore: " + index.numSegmentsBefore + ", numSegmentsAfter: " + index.numSegmentsAfter);
				}
			}
		}
	}

	/**
	 * Completes the merging of a specific index and writes a result to the log.
	 *
	 * @param index the merged index
	 * @param info contains information about the merged index
	 */
	protected void onIndexMaybeMerged(IFtsIndex index, OneIndexMergedInfo info) {
		// Merges of 1 s or more log at info. Faster merges log at trace only when the segment
		// count dropped, and log nothing otherwise. Example: 800 ms going from 12 to 3 segments →
		// trace; 800 ms going from 5 to 5 → nothing.
		ILightLog log = index.getLogger();
		ILogFunc msg = log::info;
		if (info.duration.toMillis() < 1000) {
			if (info.numSegmentsBefore <= info.numSegmentsAfter)
				msg = null; // Too fast, not merged.
			else
				msg = log::trace;
		}
		if (msg != null)
			msg.log(()-> "Index merged. Time: " + info.duration + ", numSegmentsBefore: " + info.numSegmentsBefore + ", numSegmentsAfter: " + info.numSegmentsAfter);
	}

	/**
	 * Retrieves an implementation of {@link IFtsIndexMerger} for the given index.
	 *
	 * @param index an instance of {@code IFtsIndex} to get a reference to the implementation of {@code IFtsIndexMerger}
	 * @return an index's implementation of {@code IFtsIndexMerger}, {@code null} if the index supports no this interface
	 * or it is still in reindex mode with documents added less than 2 hours ago
	 */
	@ReturnNull
	protected IFtsIndexMerger getAllowedIndexMerger(IFtsIndex index) {
		// An index in reindex mode is allowed only if its last documents were added at least 2
		// whole hours ago. This check reads System.currentTimeMillis directly. Example: last add
		// 90 minutes ago → toHours gives 1 → refused with a warning.
		ILightLog log = index.getLogger();
		if (!(index instanceof IFtsIndexMerger)) {
			log.warn(() -> "The merging is not supported for the index '" + index.getIndexName() + "'");
			return null;
		}
		if (index.getIndexer().reindexMode()) {
			long lastAdded = index.getChangesInfo().lastAddedDocumentsTimePoint();
			Duration duration = Duration.ofMillis(System.currentTimeMillis() - lastAdded);
			if (duration.toHours() >= 2) {
				return (IFtsIndexMerger)index;
			}
			log.warn(() -> "Can not allow merging due to the index '" + index.getIndexName() + "' is still in reindex mode.");
			return null;
		}
		return (IFtsIndexMerger)index;
	}

	/**
	 * These marker exceptions abort a running task. Because they extend CancellationException,
	 * onMergeCompleted reports them as cancellations rather than errors.
	 */
	protected static class DbIsNotChangedException extends CancellationException {
	}

	protected static class ManualCancellingException extends CancellationException {
	}

	protected static class DbClosingException extends CancellationException {
	}

	/**
	 * Checks if the database with application indexes has been changed.
	 *
	 * @return {@code true} if the database is not changed, so that merging is unnecessary
	 */
	protected boolean dbIsNotChanged() {
		// With no database or no positive update time the result is false, so the merge proceeds.
		// Otherwise it is true only when the last update is not later than the start of the
		// previous run. A database updated during or after that run is merged again.
		IFtsDatabase db = this.databaseSupplier.get();
		if (db == null)
			return false;
		long lastUpdated = db.getTimePoints().lastUpdatedTimePoint();
		if (lastUpdated <= 0)
			return false; // Fast way to get true results at startup.
		return lastUpdated <= getLastTaskStartTime(); // otherwise the db was updated before latest merge.
	}

	/**
	 * Creates an instance of {@link ForceMergeTask} with the given lists of indices.
	 *
	 * @param indexNames a list of the index names which are being joined
	 * @return the new instance of {@code ForceMergeTask}
	 */
	protected ForceMergeTask createForceMergeTask(IReadList<String> indexNames) {
		return new ForceMergeTask(indexNames);
	}

	/**
	 * The class '{@code OneIndexMergedInfo}' is a model class for all allowed initials merging parameters.
	 */
	public static class OneIndexMergedInfo {
		/**
		 * duration spans the index's forceMerge call plus both segment counts. The counts stay 0
		 * for indices without segment info.
		 */
		public String indexName;
		public Duration duration;
		public int numSegmentsBefore = 0;
		public int numSegmentsAfter = 0;
	}

	/**
	 * The class '{@code MergeResultsInfo}' is a model class for all allowed merging results parameters.
	 */
	public static class MergeResultsInfo {
		/**
		 * The task fills this object. The two segment totals are sums over merged indices and are
		 * reset to 0 when an exception ends the run, while the per-index list is kept. exception
		 * stays null on success.
		 */
		@UnixMillis
		public long jobStartTime = 0L;
		@UnixMillis
		public long jobEndTime = 0L;
		public ILineList<OneIndexMergedInfo> indices = new LineList<>();
		public Exception exception = null;
		public int numSegmentsBefore = 0;
		public int numSegmentsAfter = 0;
	}

	/**
	 * The class {@code ForceMergeTask} is a main class which merges indexes. It is a child of
	 * {@link com.e1c.core.concurrent.CallableTask}, the main purpose of which is to merge some segments of the index table.
	 */
	protected class ForceMergeTask extends CallableTask<Boolean> {

		/**
		 * Creates a new {@code ForceMergeTask} with the given list of the index names.
		 *
		 * @param indexNames A list of indexes names from which some indexes will be merged
		 */
		public ForceMergeTask(IReadList<String> indexNames) {
			super("Force merge some indices");
			this.indexNames = indexNames;
		}

		/**
		 * Runs the main task of this class.
		 *
		 * @return {@code true} if the task is completed
		 * @throws InterruptedException if an interrupted exception occurs in time of work
		 */
		@Override
		public Boolean task() throws InterruptedException {
			// Progress advances only for merged indices, while skipped ones leave it behind until
			// the finally block sets 100. The float sits in a BoxedValue because the lambda cannot
			// assign a captured local. Example: 4 names → step 25.
			this.progress.set(0);
			MergeResultsInfo results = new MergeResultsInfo();
			results.jobStartTime = getCurrentTimeMillis();
			try {
				int nIndices = this.indexNames.knownSize();
				// Math.max avoids division by zero for an empty name list.
				float progressStep = 100.0f / Math.max(1, nIndices);
				BoxedValue<Float> progressBox = BoxedValue.of(0f); // float progress 0...100.
				// The change check is made when the task runs, not when it is submitted, because
				// it may wait in the executor queue.
				if (dbIsNotChanged()) // Db can be changed when task was created or dequeued from task queue.
					throw new DbIsNotChangedException();
				this.indexNames.forAll(name -> {
					// Throwing from the lambda is how a run is aborted. The catch below records
					// the exception, and the remaining names are not processed.
					if (!isForceMergeRunning()) // "Cancel" button was clicked.
						throw new ManualCancellingException();
					IFtsDatabase db = databaseSupplier.get();
					if (db == null)
						throw new DbClosingException();
					IFtsIndex index = null;
					try {
						// An index removed after the names were listed is skipped without a result
						// entry.
						index = db.getExistingIndex(name); // somebody could remove it from db.
					} catch (FtsIndexNotFoundException ex) {
						// Ignored if it was deleted.
						return;
					}
					IFtsIndexMerger indexMerger = getAllowedIndexMerger(index);
					if (indexMerger == null)
						return; // Not allowed.
					long startTime = getCurrentTimeMillis();
					// Segment counts are taken around forceMerge. Their cost is included in the
					// recorded duration.
					int nSegBefore = getSegmentCount(index);
					indexMerger.forceMerge();
					int nSegAfter = getSegmentCount(index);
					long endTime = getCurrentTimeMillis();

					// Record result.
					results.numSegmentsBefore += nSegBefore;
					results.numSegmentsAfter += nSegAfter;
					OneIndexMergedInfo info = new OneIndexMergedInfo();
					info.indexName = name;
					info.numSegmentsBefore = nSegBefore;
					info.numSegmentsAfter = nSegAfter;
					info.duration = Duration.ofMillis(endTime - startTime);
					results.indices.add(info);

					onIndexMaybeMerged(index, info);
					// trySetReadMode runs after each merge, including for indices that the reindex
					// rule in getAllowedIndexMerger let through.
					index.trySetReadMode(); // Indexes can be still in reindex model, so it's necessary to try to set it read mode.
					progressBox.value = progressBox.value + progressStep;
					this.progress.set(Math.min(100, progressBox.value.intValue()));
				});
			} catch (Exception ex) {
				// Every Exception, cancellations included, is recorded here. The finally block
				// then always calls onMergeCompleted, which clears the running flag, and the
				// method returns true whether or not the run failed.
				results.exception = ex;
				results.numSegmentsBefore = 0; // nothing was merged as exception exists.
				results.numSegmentsAfter = 0; // nothing was merged as exception exists.
			} finally {
				this.progress.set(100);
				results.jobEndTime = getCurrentTimeMillis();
				onMergeCompleted(results);
			}
			return true;
		}

		/**
		 * Returns a count of the segments of the given index.
		 *
		 * @param index the index whose segments are counted
		 * @return the count of segments, {@code 0} if the index doesn't implement {@link IFtsIndexSegmentsInfo}
		 */
		protected int getSegmentCount(IFtsIndex index) {
			// Returning 0 for indices without segment info makes their before and after counts
			// equal. onIndexMaybeMerged then treats a fast merge of such an index as not merged.
			if (index instanceof IFtsIndexSegmentsInfo)
				return ((IFtsIndexSegmentsInfo)index).getSegmentCount();
			return 0;
		}

		/**
		 * A list of the names of indexes from which some of indexes will be merged
		 */
		protected IReadList<String> indexNames;
	}

	/**
	 * The class '{@code ExplicitMergeCounter}' provides assist for determining of the preferred merge starting hour
	 * depending on frequency of the explicit merges.
	 */
	protected class ExplicitMergeCounter {

		/**
		 * Sets the preferred start hour value depending on the time points of the explicit merging and calculated
		 * received count of the explicit merge hours.
		 *
		 * @param time - the time of next completed explicit merge
		 */
		protected void nextExplicitMerge(@UnixMillis long time) {
			// The count grows only for explicit merges at the same hour of day as the previous one
			// and 23 or 24 whole hours after it. Any other gap or hour restarts the count at 1.
			// Example: 09:10, next day 09:05 (23 h), day after 09:20 (24 h) → count 3. Another
			// request at 09:40 the same day gives 0 h and resets the count.
			int hour = getHour(time);
			synchronized (this) {
				if (this.explicitMergeHour == hour) {
					if (this.lastStart == 0) {
						++this.explicitMergeCount;
					} else {
						long hours = TimeUnit.MILLISECONDS.toHours(time - this.lastStart);
						// Check if hours is ~24 then increment counter.
						if (hours == 23 || hours == 24) {
							++this.explicitMergeCount;
						} else {
							this.explicitMergeHour = hour;
							this.explicitMergeCount = 1;
						}
					}
				} else {
					this.explicitMergeHour = hour;
					this.explicitMergeCount = 1;
				}
				this.lastStart = time;
			}
		}

		/**
		 * Returns the next value of preferred merging hour.
		 *
		 * @return the preferred merging hour
		 */
		protected int preferredStartHour() {
			// This returns -1 until three matching explicit merges have been seen; callers treat a
			// negative value as no preferred hour.
			synchronized (this) {
				if (this.explicitMergeCount < 3)
					return -1; // No preferred start hour yet.
				return this.explicitMergeHour;
			}
		}

		/** Hour of day of the recent explicit merges. */
		protected int explicitMergeHour = -1;

		/**
		 * This holds the number of consecutive explicit merges that matched on hour and roughly
		 * daily spacing.
		 */
		protected int explicitMergeCount = 0;

		/** Time point of last took place merging. */
		protected @UnixMillis long lastStart = 0;
	}

	/**
	 * This flag is guarded by sync. It is set on submit, cleared in onMergeCompleted, and polled
	 * by the task before each index to detect cancellation.
	 */
	protected boolean forceMergeRunning = false;

	/**
	 * This stays 0 until the first run completes. dbIsNotChanged compares database updates against
	 * it.
	 */
	@UnixMillis
	protected long lastTaskStartTime;

	/**
	 * Idle-time checks measure from this value; 0 means no run has completed.
	 */
	@UnixMillis
	protected long lastTaskEndTime;

	/**
	 * This lock guards the running flag, the task times and the preferred hours.
	 * ExplicitMergeCounter locks on itself instead.
	 */
	protected final Object sync = new Object();

	protected final FtsDbMergeManagerConfig cfg;

	protected Supplier<IFtsDatabase> databaseSupplier;

	protected Supplier<ITaskExecutor> taskExecutor;

	protected DayHours preferredMergeHours;

	protected final ExplicitMergeCounter explicitMergeCounter;
}
