// Replacement for the maker's general library (com.e1c.core.log), which no registry serves:
// a record log in hourly files with unique increasing record times, written from its uses in this project.
package com.e1c.core.log;

import com.e1c.base.exception.IoException;
import com.e1c.base.io.IAsyncFlusher;
import com.e1c.base.log.ITipLogger;
import com.e1c.base.time.IDateTime;
import com.e1c.base.time.IDateTimeProvider;
import com.e1c.core.io.CompoundPath;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.time.DateTime;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

// Files "<yyyyMMdd-HH>.log" (UTC) hold "time<TAB>text" lines; ".idx" files hold (time, offset) pairs.
public class TipLogger implements ITipLogger, Flushable
{
    protected static final long period = 3600_000L;
    protected static final DateTimeFormatter nameFormat =
        DateTimeFormatter.ofPattern("yyyyMMdd-HH").withZone(ZoneOffset.UTC);
    protected static final String logExt = ".log";
    protected static final String idxExt = ".idx";

    protected final String folder;
    protected final IDateTimeProvider timeProvider;
    protected final IAsyncFlusher flusher;
    protected final IFileRotationPolicy rotation = new HourlyRotation();
    protected final ReentrantLock lock = new ReentrantLock();
    protected FileChannel logOut;
    protected FileChannel idxOut;
    protected long openPoint = Long.MIN_VALUE;
    protected long lastTime = Long.MIN_VALUE;

    public TipLogger(String folder, IDateTimeProvider timeProvider, IAsyncFlusher flusher)
    {
        this.folder = Objects.requireNonNull(folder);
        this.timeProvider = Objects.requireNonNull(timeProvider);
        this.flusher = Objects.requireNonNull(flusher);
    }

    @Override
    public IDateTime currentTime()
    {
        return timeProvider.currentTime();
    }

    @Override
    public IFileRotationPolicy getRotationPolicy()
    {
        return rotation;
    }

    @Override
    public WriteResult write(Enumeration<String> records)
    {
        long start = System.nanoTime();
        lock.lock();
        long waitTime = (System.nanoTime() - start) / 1_000_000;
        try
        {
            if (lastTime == Long.MIN_VALUE)
                lastTime = findLastTime();
            ByteArrayOutputStream logBuf = new ByteArrayOutputStream();
            ByteArrayOutputStream idxBuf = new ByteArrayOutputStream();
            DataOutputStream idx = new DataOutputStream(idxBuf);
            long count = 0;
            while (records.hasMoreElements())
            {
                String text = records.nextElement();
                long time = Math.max(currentTime().toEpochMilli(), lastTime + 1);
                long point = Math.floorDiv(time, period) * period;
                if (point != openPoint)
                {
                    append(logBuf, idxBuf);
                    open(point);
                }
                idx.writeLong(time);
                idx.writeLong(logOut.size() + logBuf.size());
                logBuf.write((time + "\t" + escape(text) + "\n").getBytes(StandardCharsets.UTF_8));
                lastTime = time;
                count++;
            }
            append(logBuf, idxBuf);
            if (count > 0)
                flusher.requestFlush(this);
            return new WriteResult(count, waitTime);
        }
        catch (IOException ex)
        {
            throw new IoException(ex);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void forEach(IDateTime fromInclusive, IDateTime toExclusive, int maxCount, Consumer<LogRecord> action)
    {
        long from = fromInclusive == null ? Long.MIN_VALUE : fromInclusive.toEpochMilli();
        long to = toExclusive == null ? Long.MAX_VALUE : toExclusive.toEpochMilli();
        int count = 0;
        for (LogFilesAtPoint files : listFiles(from, to - 1))
        {
            long[] idx = readIdx(files.idxFilePath.get());
            int first = firstIndex(idx, from);
            if (first * 2 >= idx.length)
                continue;
            try (InputStream is = new FileInputStream(files.logFilePath.get()))
            {
                is.skipNBytes(idx[first * 2 + 1]);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                for (int i = first; i * 2 < idx.length; i++)
                {
                    String line = reader.readLine();
                    int tab = line == null ? -1 : line.indexOf('\t');
                    if (tab < 0)
                        break;
                    long time = Long.parseLong(line.substring(0, tab));
                    if (time >= to || count >= maxCount)
                        return;
                    action.accept(new LogRecord(DateTime.of(time), unescape(line.substring(tab + 1))));
                    count++;
                }
            }
            catch (IOException ex)
            {
                throw new IoException(ex);
            }
        }
    }

    @Override
    public boolean hasRecords(IDateTime fromInclusive)
    {
        return countRecords(fromInclusive) > 0;
    }

    @Override
    public long countRecords(IDateTime fromInclusive)
    {
        long from = fromInclusive == null ? Long.MIN_VALUE : fromInclusive.toEpochMilli();
        long count = 0;
        for (LogFilesAtPoint files : listFiles(from, Long.MAX_VALUE))
        {
            long[] idx = readIdx(files.idxFilePath.get());
            count += idx.length / 2 - firstIndex(idx, from);
        }
        return count;
    }

    @Override
    public Iterable<LogFilesAtPoint> listAllExistingFiles()
    {
        return listFiles(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    @Override
    public Iterable<LogFilesAtPoint> listAllExistingFiles(IDateTime fromInclusive, IDateTime toInclusive)
    {
        return listFiles(fromInclusive == null ? Long.MIN_VALUE : fromInclusive.toEpochMilli(),
            toInclusive == null ? Long.MAX_VALUE : toInclusive.toEpochMilli());
    }

    @Override
    public void close()
    {
        close(() -> {});
    }

    @Override
    public void close(Runnable whileClosed)
    {
        lock.lock();
        try
        {
            closeFiles();
            whileClosed.run();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void flush() throws IOException
    {
        lock.lock();
        try
        {
            if (logOut != null)
            {
                logOut.force(false);
                idxOut.force(false);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public String toString()
    {
        return "TipLogger(" + folder + ")";
    }

    protected Iterable<LogFilesAtPoint> listFiles(long from, long toInclusive)
    {
        long begin = from == Long.MIN_VALUE ? from : Math.floorDiv(from, period) * period;
        Map<Long, LogFilesAtPoint> found = new TreeMap<>();
        if (!Fs.folderExists(folder))
            return found.values();
        Fs.forEachFile(folder, (path, name) -> {
            if (!name.endsWith(logExt) && !name.endsWith(idxExt))
                return;
            String stem = name.substring(0, name.length() - 4);
            long point;
            try
            {
                point = Instant.from(nameFormat.parse(stem)).toEpochMilli();
            }
            catch (RuntimeException ex)
            {
                return;
            }
            if (point >= begin && point <= toInclusive)
                found.put(point, new LogFilesAtPoint(DateTime.of(point),
                    CompoundPath.of(() -> folder, stem + logExt), CompoundPath.of(() -> folder, stem + idxExt)));
        });
        return found.values();
    }

    protected long findLastTime() throws IOException
    {
        long last = 0;
        for (LogFilesAtPoint files : listFiles(Long.MIN_VALUE, Long.MAX_VALUE))
        {
            long[] idx = readIdx(files.idxFilePath.get());
            if (idx.length > 0)
                last = Math.max(last, idx[idx.length - 2]);
        }
        return last;
    }

    protected void open(long point) throws IOException
    {
        closeFiles();
        Fs.createPath(folder);
        String stem = nameFormat.format(Instant.ofEpochMilli(point));
        logOut = FileChannel.open(Path.of(Fn.buildPath(folder, stem + logExt)),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        idxOut = FileChannel.open(Path.of(Fn.buildPath(folder, stem + idxExt)),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        openPoint = point;
    }

    protected void append(ByteArrayOutputStream logBuf, ByteArrayOutputStream idxBuf) throws IOException
    {
        if (logBuf.size() == 0)
            return;
        for (ByteBuffer b = ByteBuffer.wrap(logBuf.toByteArray()); b.hasRemaining(); )
            logOut.write(b);
        for (ByteBuffer b = ByteBuffer.wrap(idxBuf.toByteArray()); b.hasRemaining(); )
            idxOut.write(b);
        logBuf.reset();
        idxBuf.reset();
    }

    protected void closeFiles()
    {
        try
        {
            if (logOut != null)
                logOut.close();
            if (idxOut != null)
                idxOut.close();
        }
        catch (IOException ex)
        {
            throw new IoException(ex);
        }
        finally
        {
            logOut = null;
            idxOut = null;
            openPoint = Long.MIN_VALUE;
        }
    }

    protected static long[] readIdx(String path)
    {
        try
        {
            if (!Fs.fileExists(path))
                return new long[0];
            ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(Path.of(path)));
            long[] idx = new long[buf.remaining() / 16 * 2];
            for (int i = 0; i < idx.length; i++)
                idx[i] = buf.getLong();
            return idx;
        }
        catch (IOException ex)
        {
            throw new IoException(ex);
        }
    }

    protected static int firstIndex(long[] idx, long from)
    {
        int i = 0;
        while (i * 2 < idx.length && idx[i * 2] < from)
            i++;
        return i;
    }

    protected static String escape(String text)
    {
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    protected static String unescape(String text)
    {
        if (text.indexOf('\\') < 0)
            return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length())
            {
                c = text.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    protected static class HourlyRotation implements IFileRotationPolicy
    {
        @Override
        public IDateTime beginOfPeriod(IDateTime time)
        {
            return DateTime.of(Math.floorDiv(time.toEpochMilli(), period) * period);
        }

        @Override
        public IDateTime nextRotatedFileTime(IDateTime time)
        {
            return DateTime.of(beginOfPeriod(time).toEpochMilli() + period);
        }

        @Override
        public IDateTime prevRotatedFileTime(IDateTime time, int count)
        {
            return DateTime.of(beginOfPeriod(time).toEpochMilli() - count * period);
        }
    }
}
