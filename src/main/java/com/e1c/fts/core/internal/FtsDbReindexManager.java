/*
 * Closes reindexing on indices that have stayed in reindex mode too long. tryFinishReindexing acts
 * at most once per checkIdleTime and asks the database's IFtsDbReindexInfo service for indices
 * idle in reindex mode past reindexIdleTimeout. It finishes each of those that is an IFtsIndexer
 * with a backup. It returns the names whose reindexing was closed, which is empty when nothing was
 * checked or finished.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.collection.IReadList;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadList;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDbReindexInfo;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.core.internal.IFtsDbReindexManager;
import com.e1c.fts.api.storage.FinishReindexFlags;
import com.e1c.meta.UnixMillis;

import java.util.Objects;

/**
 * <p>The default implementation of {@link IFtsDbReindexManager}.</p>
 */
public class FtsDbReindexManager implements IFtsDbReindexManager {

	/**
	 * Creates a new {@code FtsDbReindexManager}.
	 */
	public FtsDbReindexManager(IFtsDatabase db) {
		this.db = Objects.requireNonNull(db);
	}

	public IReadList<String> tryFinishReindexing(@UnixMillis long currentTime) {
		// lastCheckTime is set before the work, so even a check that finishes nothing waits a full
		// interval. Example: checked at 10:00, a call at 10:40 returns empty and a call at 11:00
		// runs. Starting from 0, the first call always runs.
		long idle = currentTime - this.lastCheckTime;
		if (idle < this.checkIdleTime.toMillis())
			return ReadList.empty(); // Checked too recently.
		this.lastCheckTime = currentTime;
		return tryFinishReindexingInternal(currentTime);
	}

	@Override
	public IReadList<String> tryFinishReindexing() {
		return tryFinishReindexing(System.currentTimeMillis());
	}

	protected IReadList<String> tryFinishReindexingInternal(@UnixMillis long currentTime) {
		IReadList<IFtsIndex> opened = getIndicesInReindexMode(currentTime, this.db);
		if (opened.isEmpty())
			return ReadList.empty();

		// Indices that are not IFtsIndexer are skipped silently. Only successful finishes add a
		// name.
		LineList<String> result = new LineList<>(opened.knownSize());

		// Finish reindex.
		opened.forAll(index -> {
			if (index instanceof IFtsIndexer) {
				if (finishReindex(index, (IFtsIndexer)index))
					result.add(index.getIndexName()); // reindexing is finished (closed).
			}
		});
		return result;
	}

	/**
	 * Returns the indices of the database that stay in reindex mode longer than the idle timeout.
	 *
	 * @return the indices in reindex mode, empty if the database provides no reindex info
	 * */
	protected IReadList<IFtsIndex> getIndicesInReindexMode(@UnixMillis long currentTime, IFtsDatabase database) {
		// A database without the reindex info service yields no candidates.
		IFtsDbReindexInfo reindexing = database.findService(IFtsDbReindexInfo.class);
		if (reindexing == null)
			return ReadList.empty();
		return reindexing.getIndicesInReindexMode(currentTime, this.reindexIdleTimeout);
	}

	/**
	 * Completes the reindexing process and writes a result to the log.
	 *
	 * @param index the index whose reindexing is finished
	 * @param indexer the indexer of the index
	 * @return true if the indexer has been finished
	 * */
	protected boolean finishReindex(IFtsIndex index, IFtsIndexer indexer) {
		// Failures are logged and turned into false, so one failing index does not stop the others
		// or appear in the result.
		try {
			boolean ok = indexer.finishReindex(FinishReindexFlags.MakeBackup);
			if (ok) {
				index.getLogger().warn(() -> "Reindexing finished (closed) automatically by idle timeout. " +
						"Timeout: " + this.reindexIdleTimeout);
			}
			return ok;
		} catch (Exception ex) {
			index.getLogger().error("finishReindex failed.", ex);
			return false;
		}
	}

	protected IFtsDatabase db;

	@UnixMillis
	protected volatile long lastCheckTime = 0;

	protected Duration checkIdleTime = Duration.ofHours(1);

	protected Duration reindexIdleTimeout = Duration.ofHours(24);
}
