// Replacement for the maker's general library (com.e1c.core.log), which no registry serves:
// a log handler writing one file per date ("<date>.log") into a folder, written from its uses in this project.
package com.e1c.core.log;

import com.e1c.base.log.IRemoveLogFiles;
import com.e1c.base.time.IDateTime;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.function.BiConsumer;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class DatedFileHandler extends Handler implements IRemoveLogFiles
{
    protected static final String ext = ".log";

    protected final String logFolder;
    protected final DateTimeFormatter dateFormat;
    protected OutputStream out;
    protected String outDate;
    protected boolean closed;

    public DatedFileHandler(DatedFileHandlerConfig cfg)
    {
        logFolder = Fs.getFullPath(cfg.logFolder);
        dateFormat = DateTimeFormatter.ofPattern(cfg.datePattern).withZone(ZoneId.systemDefault());
        if (cfg.level != null)
            setLevel(cfg.level);
        setFormatter(DefaultFormatter.Instance.get());
    }

    @Override
    public synchronized void publish(LogRecord record)
    {
        if (closed || !isLoggable(record))
            return;
        try
        {
            String date = dateFormat.format(Instant.ofEpochMilli(record.getMillis()));
            if (out == null || !date.equals(outDate))
            {
                closeFile();
                Fs.createPath(logFolder);
                out = new FileOutputStream(Fn.buildPath(logFolder, date + ext), true);
                outDate = date;
            }
            out.write(getFormatter().format(record).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        catch (IOException | RuntimeException ex)
        {
            reportError("Log write failed", ex, ErrorManager.WRITE_FAILURE);
        }
    }

    @Override
    public void flush()
    {
    }

    @Override
    public synchronized void close()
    {
        closed = true;
        closeFile();
    }

    protected void closeFile()
    {
        if (out == null)
            return;
        try
        {
            out.close();
        }
        catch (IOException ex)
        {
            reportError("Log close failed", ex, ErrorManager.CLOSE_FAILURE);
        }
        out = null;
    }

    @Override
    public synchronized int removeLogFiles(IDateTime fromInclusive, IDateTime toInclusive,
        BiConsumer<String, Throwable> onFile)
    {
        if (!Fs.folderExists(logFolder))
            return 0;
        LocalDate from = toDate(fromInclusive);
        LocalDate to = toDate(toInclusive);
        int[] count = {0};
        Fs.forEachFile(logFolder, (folder, name) -> {
            if (!name.endsWith(ext))
                return;
            String date = name.substring(0, name.length() - ext.length());
            LocalDate day;
            try
            {
                day = LocalDate.from(dateFormat.parse(date));
            }
            catch (DateTimeParseException ex)
            {
                return;
            }
            if (date.equals(outDate) || day.isBefore(from) || day.isAfter(to))
                return;
            String path = Fn.buildPath(folder, name);
            try
            {
                Fs.deleteFile(path);
                count[0]++;
                onFile.accept(path, null);
            }
            catch (RuntimeException ex)
            {
                onFile.accept(path, ex);
            }
        });
        return count[0];
    }

    protected static LocalDate toDate(IDateTime time)
    {
        return Instant.ofEpochMilli(time.toEpochMilli()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
