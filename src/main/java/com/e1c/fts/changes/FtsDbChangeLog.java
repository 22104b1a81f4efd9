/*
 * A file-based change log kept in one folder. Each event is written through a TipLogger as a
 * one-digit type, a tab and the text; reading splits that prefix back off. Log files are deleted
 * according to the logger's rotation policy, and old files are bounded by the last committed
 * indexing point. The log also forwards indexing-state and short/long-name calls to two delegates
 * in the same folder, and returns itself from both getters, so those calls pass through
 * checkClosed, which throws once close has run.
 */
package com.e1c.fts.changes;

import com.e1c.base.BoxedInt;
import com.e1c.base.BoxedLong;
import com.e1c.base.BoxedValue;
import com.e1c.base.collection.ILineList;
import com.e1c.base.exception.FileNotFoundException;
import com.e1c.base.io.IAsyncFlusher;
import com.e1c.base.io.ICompoundPath;
import com.e1c.base.log.ITipLogger;
import com.e1c.base.time.IDateTime;
import com.e1c.base.time.IDateTimeProvider;
import com.e1c.core.Close;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.io.Fs;
import com.e1c.core.log.TipLogger;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.changes.FtsCommittedPoint;
import com.e1c.fts.api.changes.FtsLogCountsByType;
import com.e1c.fts.api.changes.FtsLogEvent;
import com.e1c.fts.api.changes.FtsLogEventType;
import com.e1c.fts.api.changes.FtsLogFileSize;
import com.e1c.fts.api.changes.FtsLogRecord;
import com.e1c.fts.api.changes.FtsLogTotalSize;
import com.e1c.fts.api.changes.FtsShortLongNamesDict;
import com.e1c.fts.api.changes.FtsShortLongNamesHeader;
import com.e1c.fts.api.changes.IFtsDbChangeLog;
import com.e1c.fts.api.changes.IFtsDbChangeLogEx;
import com.e1c.fts.api.changes.IFtsIndexingState;
import com.e1c.fts.api.changes.IFtsShortLongNamesRepository;
import com.e1c.fts.api.exception.FtsObjectClosedException;
import com.e1c.meta.CalledByCtor;
import com.e1c.meta.Nullable;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FtsDbChangeLog implements
	IFtsDbChangeLogEx,
	IFtsIndexingState,
	IFtsShortLongNamesRepository,
	Closeable
{
	// Protected Dynamic Fields

	protected final String logFolderPath;
	protected final ITipLogger tipLogger;
	/**
	 * The number of earlier rotated files kept by removeOldLogFiles in addition to the one
	 * getRightBoundOfOldLogFiles always steps back.
	 */
	protected final int countPrevFiles = 3;
	/**
	 * Volatile because itIsTimeToRemoveOldLogFiles reads it without a lock while removal rewrites
	 * it.
	 */
	protected volatile IDateTime nextTimeToRemoveLogs;
	protected final IFtsIndexingState indexingState;
	protected final IFtsShortLongNamesRepository shortLongNamesDict;
	/**
	 * Set once by close; volatile so that checkClosed in other threads sees the change.
	 */
	protected volatile boolean closed = false;

	// Public Constructors

	public FtsDbChangeLog(String logFolderPath, IAsyncFlusher flusher, IDateTimeProvider timeProvider)
	{
		this.logFolderPath = Fs.getFullPath(logFolderPath);
		tipLogger = new TipLogger(this.logFolderPath, timeProvider, flusher);
		// These overridable methods run from the constructor, so an override must not rely on
		// subclass fields, which are not yet set.
		indexingState = createIndexingState(logFolderPath);
		shortLongNamesDict = createShortLongNamesDict(logFolderPath);
		// The first removal becomes due at the next rotation after construction.
		nextTimeToRemoveLogs = tipLogger.getRotationPolicy()
			.nextRotatedFileTime(timeProvider.currentTime());
	}

	// Public Methods

	@Override
	public IFtsIndexingState getIndexingState()
	{
		checkClosed();
		return this;
	}

	@Override
	public IFtsShortLongNamesRepository getShortLongNamesDict()
	{
		checkClosed();
		return this;
	}

	@Override
	public int removeOldLogFiles()
	{
		return removeOldLogFiles(countPrevFiles);
	}

	@Override
	public int removeOutOfUseLogFiles()
	{
		// Passing 0 instead of countPrevFiles makes the bound use prevRotatedFileTime with 1
		// rather than 4.
		return removeOldLogFiles(0);
	}

	protected int removeOldLogFiles(int countPrevFiles)
	{
		checkClosed();

		final IDateTime now = tipLogger.currentTime();
		final IDateTime to = getRightBoundOfOldLogFiles(now, countPrevFiles);

		tipLogger.close();

		final Iterable<ITipLogger.LogFilesAtPoint> allFiles = tipLogger.listAllExistingFiles(null, to);
		final IFtsDbChangeLog.RemoveFilesResult result = removeLogFilesInternal(null, to, allFiles);

		// The next due time is computed from the time taken before deletion, not from the
		// committed point.
		nextTimeToRemoveLogs = tipLogger.getRotationPolicy().nextRotatedFileTime(now);

		return result.removedFiles.size();
	}

	@Override
	public boolean itIsTimeToRemoveOldLogFiles()
	{
		final IDateTime now = tipLogger.currentTime();
		// Epoch milliseconds are compared, so a due time equal to now already counts as due.
		return nextTimeToRemoveLogs.toEpochMilli() <= now.toEpochMilli();
	}

	@Override
	public boolean removeAllFiles()
	{
		checkClosed();

		final IDateTime to = tipLogger.currentTime();

		IFtsDbChangeLog.RemoveFilesResult result = null;
		boolean state = false;
		try
		{
			tipLogger.close();
			final Iterable<ITipLogger.LogFilesAtPoint> allFiles = tipLogger.listAllExistingFiles();
			result = removeLogFilesInternal(null, to, allFiles);
		}
		finally
		{
			// The indexing state is removed in finally, so it is removed even if listing or
			// deleting throws; that exception still propagates afterwards.
			state = indexingState.removeState();
		}

		// Returns true if the state or at least one file was removed.
		return state || (result != null && result.removedFiles.size() > 0);
	}

	@Override
	public IDateTime getNextTimeToRemoveLogs()
	{
		return nextTimeToRemoveLogs;
	}

	@Override
	public boolean hasRecords(IDateTime fromInclusive)
	{
		checkClosed();
		return tipLogger.hasRecords(fromInclusive);
	}

	@Override
	public long countRecords(IDateTime fromInclusive)
	{
		checkClosed();
		return tipLogger.countRecords(fromInclusive);
	}

	@Override
	public ILineList<FtsLogRecord> read(IDateTime fromInclusive, IDateTime toExclusive, int maxCount)
	{
		checkClosed();

		final LineList<FtsLogRecord> list = new LineList<>(256);

		tipLogger.forEach(fromInclusive, toExclusive, maxCount,
			rec -> list.add(convertRecord(rec)));

		return list;
	}

	@Override
	public IFtsDbChangeLog.WriteResults write(Enumeration<FtsLogEvent> events)
	{
		checkClosed();

		// Each event is prefixed with its type digit and a tab before it reaches the logger; read
		// undoes this through convertRecord.
		final ITipLogger.WriteResult writeResult = tipLogger.write(En.map(events,
			ev -> convertEvent(ev)));

		final IFtsDbChangeLog.WriteResults results = new IFtsDbChangeLog.WriteResults();
		results.countRecords = writeResult.countRecords;
		results.waitTime = writeResult.waitTime;
		return results;
	}

	@Override
	public FtsLogCountsByType collectStatistics(Pattern typeRegex, IDateTime fromInclusive, IDateTime toExclusive)
	{
		checkClosed();

		final Map<String, Long> stat = new HashMap<>();
		final BoxedValue<IDateTime> stopPoint = BoxedValue.of(fromInclusive);
		final BoxedInt count = BoxedInt.of(0);
		final BoxedLong totalCount = BoxedLong.of(0);

		IDateTime from = fromInclusive;
		IDateTime to = toExclusive;

		while (true)
		{
			// Passes repeat until one reads nothing or the next start reaches toExclusive. For
			// example, with records at 10 and 20 ms in the range 0 to 100, the first pass counts 2
			// and moves from to 21, which is below 100; the second pass reads nothing, and the
			// totals are returned with a count of 2.
			tipLogger.forEach(from, to, Integer.MAX_VALUE, record ->
			{
				stopPoint.value = record.time;

				final String[] parts = splitRecord(record.text);

				// The type is the first regex match anywhere in the text after the prefix; a
				// record with no match is counted under the empty string.
				final Matcher matcher = typeRegex.matcher(parts[1]);

				String type = "";
				if (matcher.find())
				{
					type = matcher.group();
				}

				stat.compute(type, (k, v) ->
				{
					if (v == null)
					{
						v = 1L;
					}
					else
					{
						v = v + 1;
					}
					return v;
				});

				count.value++;
			});

			// Continue after the last read record while the range is not exhausted
			if (count.value != 0)
			{
				totalCount.value += count.value;
				count.value = 0;

				// The next pass starts one millisecond after the last record read, so that record
				// is not counted twice.
				from = stopPoint.value.plusMillis(1);
				if (from.compareTo(to) < 0)
				{
					continue;
				}
			}

			return new FtsLogCountsByType(stat, totalCount.value, fromInclusive, toExclusive);
		}
	}

	public IFtsDbChangeLog.RemoveFilesResult removeLogFiles(@Nullable IDateTime fromInclusive,
		@Nullable IDateTime toInclusive)
	{
		checkClosed();

		tipLogger.close();

		final Iterable<ITipLogger.LogFilesAtPoint> allFiles = tipLogger.listAllExistingFiles(fromInclusive, toInclusive);
		return removeLogFilesInternal(fromInclusive, toInclusive, allFiles);
	}

	protected IFtsDbChangeLog.RemoveFilesResult removeLogFilesInternal(@Nullable IDateTime fromInclusive,
		@Nullable IDateTime toInclusive,
		Iterable<ITipLogger.LogFilesAtPoint> allFiles)
	{
		checkClosed();

		tipLogger.close();

		// A null bound defaults to now, or to one year before the upper bound. These defaults
		// appear in the result only when nothing was deleted, because the caller has already
		// chosen the files to delete.
		if (toInclusive == null)
		{
			toInclusive = tipLogger.currentTime();
		}

		if (fromInclusive == null)
		{
			fromInclusive = toInclusive.plusDays(-365);
		}

		final List<ICompoundPath> removedFiles = new ArrayList<>();
		final List<ICompoundPath> failedToRemoveFiles = new ArrayList<>();

		long from = Long.MAX_VALUE;
		long to = Long.MIN_VALUE;

		// Returns true only if this call deleted the file; a file that is already missing is
		// recorded as neither removed nor failed.
		final Function<ICompoundPath, Boolean> deleteFile = path ->
		{
			// Try double remove files

			try
			{
				// First try simple delete

				Fs.deleteFile(path.get());
				removedFiles.add(path);
				return true;
			}
			catch (FileNotFoundException err)
			{
				// OK
			}
			catch (Throwable err)
			{
				// On any other error the delete is retried inside tipLogger.close(Runnable); if
				// that attempt fails too, the path is recorded in failedToRemoveFiles.
				try
				{
					// Try guard close and remove

					tipLogger.close(() ->
					{
						Fs.deleteFile(path.get());
					});

					removedFiles.add(path);
					return true;
				}
				catch (FileNotFoundException err2)
				{
					// OK
				}
				catch (Throwable err2)
				{
					failedToRemoveFiles.add(path);
				}
			}

			return false;
		};

		for (final ITipLogger.LogFilesAtPoint files : allFiles)
		{
			final boolean logOk = deleteFile.apply(files.logFilePath);
			final boolean idxOk = deleteFile.apply(files.idxFilePath);

			// A point where neither file was deleted by this call does not widen the reported
			// range.
			if (!logOk && !idxOk)
			{
				continue;
			}

			final long point = files.timePoint.toEpochMilli();

			if (point < from)
			{
				from = point;
			}
			if (point > to)
			{
				to = point;
			}
		}

		tipLogger.close();

		// The result's range narrows to the earliest and latest time points actually deleted; for
		// example, deleting points at 100 and 300 ms reports the range 100 to 300.
		if (from != Long.MAX_VALUE)
		{
			fromInclusive = DateTime.of(from);
		}
		if (to != Long.MIN_VALUE)
		{
			toInclusive = DateTime.of(to);
		}

		return new IFtsDbChangeLog.RemoveFilesResult(removedFiles, failedToRemoveFiles,
			fromInclusive, toInclusive);
	}

	public FtsLogTotalSize calcLogSizes()
	{
		return calcLogSizes(null, null);
	}

	public FtsLogTotalSize calcLogSizes(IDateTime fromInclusive, IDateTime toInclusive)
	{
		checkClosed();

		final List<FtsLogFileSize> files = new ArrayList<>();

		long totalSize = 0;

		final Iterable<ITipLogger.LogFilesAtPoint> allFiles = tipLogger.listAllExistingFiles(
			fromInclusive, toInclusive);

		for (final ITipLogger.LogFilesAtPoint point : allFiles)
		{
			long size = 0;

			try
			{
				// A missing file adds nothing to the size, and a point whose two files are both
				// missing or empty is left out of the list.
				size += Fs.getFileSize(point.logFilePath.get());
			}
			catch (FileNotFoundException err)
			{
				// OK
			}

			try
			{
				size += Fs.getFileSize(point.idxFilePath.get());
			}
			catch (FileNotFoundException err)
			{
				// OK
			}

			if (size > 0)
			{
				totalSize += size;
				files.add(new FtsLogFileSize(point.timePoint, size));
			}
		}

		if (!files.isEmpty())
		{
			// The reported range runs from the first listed entry's time point to the last listed
			// entry's time point.
			final IDateTime from = files.get(0).timePoint;
			final IDateTime to = files.get(files.size() - 1).timePoint;
			return new FtsLogTotalSize(totalSize, files, from, to);
		}

		// With no files found, a null upper bound becomes the start of the current rotation
		// period, and the lower bound is clamped so it never passes the upper one.
		if (toInclusive == null)
		{
			toInclusive = tipLogger.getRotationPolicy().beginOfPeriod(tipLogger.currentTime());
		}
		if (fromInclusive == null)
		{
			fromInclusive = toInclusive;
		}
		if (fromInclusive.toEpochMilli() > toInclusive.toEpochMilli())
		{
			fromInclusive = toInclusive;
		}

		return new FtsLogTotalSize(totalSize, Collections.emptyList(), fromInclusive, toInclusive);
	}

	// Protected Methods

	@CalledByCtor
	protected IFtsIndexingState createIndexingState(String folderPath)
	{
		return new FtsIndexingState(folderPath, "fts.state");
	}

	@CalledByCtor
	protected IFtsShortLongNamesRepository createShortLongNamesDict(String folderPath)
	{
		return new FtsShortLongNamesRepository(folderPath, "short-long-names.xml");
	}

	protected IDateTime getRightBoundOfOldLogFiles(IDateTime now, int countPrevFiles)
	{
		checkClosed();

		final ITipLogger.IFileRotationPolicy rotation = tipLogger.getRotationPolicy();
		final FtsCommittedPoint point = getLastCommittedPoint();

		// The bound starts at the beginning of the period that holds the last committed indexed
		// point, or now if nothing has been committed, and then steps back countPrevFiles + 1
		// rotated files.
		IDateTime bound = rotation.beginOfPeriod(point == null ? now : point.indexedPoint);
		bound = rotation.prevRotatedFileTime(bound, countPrevFiles + 1);

		return bound;
	}

	protected String convertEvent(FtsLogEvent event)
	{
		final StringBuilder sb = new StringBuilder(event.record.length() + 3);
		sb.append(logEventToString(event.type));
		sb.append(event.record);
		return sb.toString();
	}

	protected FtsLogRecord convertRecord(ITipLogger.LogRecord record)
	{
		final String[] parts = splitRecord(record.text);
		return new FtsLogRecord(record.time, stringToLogEvent(parts[0]), parts[1]);
	}

	/**
	 * Returns the prefix including its tab, followed by the text. A record shorter than two
	 * characters, or one without a tab, gets the prefix "0\t" and is kept whole; for example,
	 * "2\tabc" gives "2\t" and "abc", while "abc" gives "0\t" and "abc".
	 */
	protected String[] splitRecord(String record)
	{
		final int len = record.length();
		if (len < 2)
		{
			return new String[] { "0\t", record };
		}

		final int i = record.indexOf('\t');
		if (i < 0)
		{
			return new String[] { "0\t", record };
		}

		return new String[] { record.substring(0, i + 1), record.substring(i + 1) };
	}

	protected String logEventToString(FtsLogEventType ev)
	{
		// The type value is added to the character '0'; for example, a value of 3 gives "3\t".
		return new String(new char[] { (char)('0' + ev.value), '\t' });
	}

	protected FtsLogEventType stringToLogEvent(String ev)
	{
		// Only the first character is read, and the tab is ignored.
		return FtsLogEventType.valueOf(ev.charAt(0) - '0');
	}

	// IFtsIndexingState

	@Override
	public void commitPoint(IDateTime point)
	{
		checkClosed();
		indexingState.commitPoint(point);
	}

	@Override
	public int getRecordCount()
	{
		checkClosed();
		return indexingState.getRecordCount();
	}

	@Override
	public FtsCommittedPoint getLastCommittedPoint()
	{
		checkClosed();
		return indexingState.getLastCommittedPoint();
	}

	@Override
	public FtsCommittedPoint[] getLastCommittedPoints(int count)
	{
		checkClosed();
		return indexingState.getLastCommittedPoints(count);
	}

	@Override
	public boolean removeState()
	{
		checkClosed();
		return indexingState.removeState();
	}

	// Closable

	@Override
	public synchronized void close()
	{
		// Together with synchronized, this makes repeat calls to close do nothing.
		if (closed)
		{
			return;
		}

		closed = true;

		Close.closeAll(
			tipLogger,
			indexingState
		);
	}

	public final void checkClosed()
	{
		if (closed)
		{
			throw new FtsObjectClosedException(getClass());
		}
	}

	public final boolean isClosed()
	{
		return closed;
	}

	// IFtsShortLongNamesRepository

	@Override
	public void saveShortLongNames(FtsShortLongNamesDict dictionary)
	{
		checkClosed();
		shortLongNamesDict.saveShortLongNames(dictionary);
	}

	@Override
	public int addShortLongNames(FtsShortLongNamesDict addition)
	{
		checkClosed();
		return shortLongNamesDict.addShortLongNames(addition);
	}

	@Override
	public FtsShortLongNamesDict readShortLongNames()
	{
		checkClosed();
		return shortLongNamesDict.readShortLongNames();
	}

	@Override
	public FtsShortLongNamesHeader getShortLongNamesHeader()
	{
		checkClosed();
		return shortLongNamesDict.getShortLongNamesHeader();
	}
}
