/*
 * Holds incoming data either in memory or in temp files under dataFolderPath, switching to a file
 * once the buffered part reaches maxBytesInMemory. downloadIncomingData returns one of two stream
 * kinds, and keepData turns either kind into a file path that stays on disk.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.BytesSegment;
import com.e1c.base.ISharedRef;
import com.e1c.base.exception.UncheckedError;
import com.e1c.core.io.ByteArrayOutputStreamEx;
import com.e1c.core.io.Fs;
import com.e1c.core.io.Io;
import com.e1c.core.io.TempFileInputStream;
import com.e1c.fts.api.core.IFtsIncomingDataContainer;
import com.e1c.meta.Nullable;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class FtsIncomingDataContainer implements IFtsIncomingDataContainer
{
	protected String dataFolderPath;
	protected final int maxBytesInMemory;

	public FtsIncomingDataContainer(String dataFolderPath)
	{
		this(dataFolderPath, 256 * 1024);
	}

	public FtsIncomingDataContainer(String dataFolderPath, int maxBytesInMemory)
	{
		this.dataFolderPath = Objects.requireNonNull(dataFolderPath);
		this.maxBytesInMemory = maxBytesInMemory;
		// Only the local parameter changes here; the field keeps the byte count. Example: 256 *
		// 1024 gives 256, one set bit, accepted; 3 * 1024 gives 3, rejected; values below 1024
		// give 0, too small.
		maxBytesInMemory = maxBytesInMemory / 1024;
		
		if (maxBytesInMemory <= 0)
			throw new IllegalArgumentException("Parameter maxBytesInMemory is too small.");
		
		if (Integer.bitCount(maxBytesInMemory) != 1)
			throw new IllegalArgumentException("Parameter maxBytesInMemory must be a multiple of (1024 * 2^N).");		
	}

	@Override
	public ISharedRef<String> createTempFolder()
	{
		Fs.createPath(dataFolderPath);
		return Fs.createTempFolder("in-", ".f", dataFolderPath);
	}

	@Override
	public String saveIncomingDataToFile(InputStream data)
	{
		return saveIncomingDataToFile(null, data);
	}

	@Override
	public InputStream downloadIncomingData(InputStream data)
	{
		ByteArrayOutputStreamEx array = new ByteArrayOutputStreamEx();
		array.write(data, maxBytesInMemory);

		// At the limit the source may hold more, so the buffered bytes are written first and the
		// remaining source follows them in a temp file.
		if (array.size() >= maxBytesInMemory)
		{
			InputStream first = new ByteArrayInputStream(array.getBuffer(), 0, array.size());
			String path = saveIncomingDataToFile(first, data);
			return new TempFileInputStream(path);
		} else
		{
			return new MyByteArrayInputStream(array.detach());
		}
	}

	public String keepData(InputStream data)
	{
		if (data instanceof TempFileInputStream)
		{
			TempFileInputStream temp = (TempFileInputStream) data;
			// The delete flag is cleared before the path is handed out, so the caller takes over
			// the file.
			temp.isNeedToDelete(false);
			return temp.getFilePath();
		}

		if (data instanceof MyByteArrayInputStream)
		{
			MyByteArrayInputStream array = (MyByteArrayInputStream) data;
			// A new stream over the whole segment saves the bytes from the start, however far the
			// given stream was already read.
			return saveIncomingDataToFile(new MyByteArrayInputStream(array.getSegment()));
		}

		// Неизвестный тип потока.
		return "";
	}

	protected String saveIncomingDataToFile(@Nullable InputStream firstPart, InputStream nextPart)
	{
		Fs.createPath(dataFolderPath);

		String path = Fs.createTempFile("in-", ".n", dataFolderPath);

		try (OutputStream os = new FileOutputStream(path))
		{
			// One 8 KiB buffer serves both copies, and the first part, when given, lands before
			// the rest.
			byte[] buffer = new byte[8 * 1024];
			if (firstPart != null)
				Io.copyStream(firstPart, os, buffer);

			Io.copyStream(nextPart, os, buffer);
		} catch (FileNotFoundException e)
		{
			throw UncheckedError.wrapError(e);
		} catch (IOException e)
		{
			throw UncheckedError.wrapError(e);
		}

		return path;
	}

	/**
	 * Remembers its source segment so keepData can save all of its bytes again.
	 */
	protected static class MyByteArrayInputStream extends ByteArrayInputStream
	{
		protected BytesSegment segment;

		public MyByteArrayInputStream(BytesSegment segment)
		{
			super(segment.array, segment.offset, segment.length);
			this.segment = segment;
		}

		public BytesSegment getSegment()
		{
			return segment;
		}
	}
}
