/*
 * Delivers a data package by writing it into a single file, whose path also serves as the sender's
 * address.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.exception.UncheckedError;
import com.e1c.base.io.IDataPackageSender;
import com.e1c.base.io.IDataWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class FtsDeltaIndexSenderToFile implements IDataPackageSender
{
	protected String outFilePath;

	public FtsDeltaIndexSenderToFile(String outFilePath)
	{
		this.outFilePath = Objects.requireNonNull(outFilePath);
	}

	@Override
	public String getAddress()
	{
		return outFilePath;
	}

	@Override
	public void sendPackage(IDataWriter writer)
	{
		// FileOutputStream truncates an existing file, so each package replaces the previous
		// content; I/O errors leave as unchecked errors.
		try (FileOutputStream os = new FileOutputStream(outFilePath))
		{
			writer.writeData(os);
		} catch (FileNotFoundException e)
		{
			throw UncheckedError.wrapError(e);
		} catch (IOException e)
		{
			throw UncheckedError.wrapError(e);
		}
	}

}
