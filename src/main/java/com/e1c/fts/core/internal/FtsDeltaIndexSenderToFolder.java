/*
 * Delivers a data package as an index deserialized into a target folder. The raw bytes are first
 * staged in a temp file obtained from the incoming-data container.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.exception.UncheckedError;
import com.e1c.base.io.IDataPackageSender;
import com.e1c.base.io.IDataWriter;
import com.e1c.core.SharedRef;
import com.e1c.core.io.Fs;
import com.e1c.core.io.Io;
import com.e1c.fts.api.core.IFtsIncomingDataContainer;
import com.e1c.lucene.index.IndexSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class FtsDeltaIndexSenderToFolder implements IDataPackageSender
{
	protected IFtsIncomingDataContainer container;
	protected String outFolderPath;

	public FtsDeltaIndexSenderToFolder(IFtsIncomingDataContainer container, String outFolderPath)
	{
		this.container = Objects.requireNonNull(container);
		this.outFolderPath = Objects.requireNonNull(outFolderPath);
	}

	@Override
	public String getAddress()
	{
		return outFolderPath;
	}

	@Override
	public void sendPackage(IDataWriter writer)
	{
		// Saving an empty stream is used here just to get a fresh temp file path in the
		// container's data folder.
		String filePath = container.saveIncomingDataToFile(Io.emptyStream());

		// The SharedRef deletes the temp file when closed, both on success and on any exception.
		try (SharedRef<String> tempFile = SharedRef.<String>of(filePath, f -> Fs.deleteFileIfExists(f)))
		{
			try (FileOutputStream os = new FileOutputStream(tempFile.get()))
			{
				writer.writeData(os);
			}

			// Clearing happens only after the package is fully written to the temp file, so a
			// writer failure leaves the folder's old content in place.
			Fs.clearFolder(outFolderPath);

			IndexSerializer serializer = new IndexSerializer();
			try (InputStream is = new FileInputStream(tempFile.get()))
			{
				serializer.deserializeIndex(is, outFolderPath);
			}
		} catch (FileNotFoundException e)
		{
			throw UncheckedError.wrapError(e);
		} catch (IOException e)
		{
			throw UncheckedError.wrapError(e);
		}
	}
}
