/*
 * Creates change logs located in the service folder that the folders info reserves for
 * IFtsDbChangeLog. Every log made by one factory shares this factory's single AsyncFlusher and its
 * time provider.
 */
package com.e1c.fts.changes;

import com.e1c.base.io.IAsyncFlusher;
import com.e1c.base.time.IDateTimeProvider;
import com.e1c.core.io.AsyncFlusher;
import com.e1c.fts.api.changes.IFtsChangeLogFactory;
import com.e1c.fts.api.changes.IFtsDbChangeLog;
import com.e1c.fts.api.changes.IFtsDbChangeLogEx;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.meta.Fast;

import java.util.Objects;

public class FtsChangeLogFactory implements IFtsChangeLogFactory
{
	// Protected Dynamic Fields

	protected final IAsyncFlusher flusher;
	protected final IDateTimeProvider timeProvider;

	// Constructors

	@Fast(10)
	public FtsChangeLogFactory(IDateTimeProvider timeProvider)
	{
		flusher = new AsyncFlusher(200);
		// Fails fast on a null provider rather than later inside a created log.
		this.timeProvider = Objects.requireNonNull(timeProvider);
	}

	// Public Methods

	@Override
	public IFtsDbChangeLogEx createChangeLog(IFtsDbFoldersInfo foldersInfo)
	{
		final String folderPath = foldersInfo.getServiceFolder(IFtsDbChangeLog.class);
		return new FtsDbChangeLog(folderPath, flusher, timeProvider);
	}
}
