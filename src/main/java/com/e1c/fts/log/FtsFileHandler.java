/*
 * Writes FTS log records into daily files in the given folder, using the logger's level at
 * creation time and the default formatter.
 */
package com.e1c.fts.log;

import com.e1c.core.log.DatedFileHandler;
import com.e1c.core.log.DatedFileHandlerConfig;
import com.e1c.core.log.DefaultFormatter;
import com.e1c.core.log.LightLog;
import com.e1c.fts.api.log.IFtsLogFileHandler;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FtsFileHandler extends DatedFileHandler implements IFtsLogFileHandler {

	protected final String logFolder;
	protected final LightLog log;

	public FtsFileHandler(String logFolder, LightLog log) {
		super(DatedFileHandlerConfig.of()
				.logFolder(logFolder)
				.datePattern("yyyyMMdd")
				.level(log.getJavaLogger().getLevel()));
		this.logFolder = logFolder;
		this.log = log;

		setFormatter(DefaultFormatter.Instance.get());
	}

	@Override public synchronized void close() throws SecurityException {
		// Published before super.close so the closing note still reaches the file.
		publish(new LogRecord(Level.INFO, "Log '" + log.getName() + "' is closing. Log folder: " + logFolder));
		super.close();
	}
}
