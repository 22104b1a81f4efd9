/*
 * Keeps an append-only log of committed indexing points in one file of fixed-size text records,
 * each pairing the indexed point with the wall-clock time of its commit. commitPoint appends a
 * record and pushes it into a small in-memory cache. The read methods serve recent points from
 * that cache while it is fresh, and otherwise read the file tail and refill the cache. The public
 * state operations lock on the cache object, so file access and cache updates happen together.
 */
package com.e1c.fts.changes;

import com.e1c.base.exception.UncheckedError;
import com.e1c.base.time.IDateTime;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Str;
import com.e1c.core.time.DateFormatters;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.changes.FtsCommittedPoint;
import com.e1c.fts.api.changes.IFtsIndexingState;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;

@Threadsafe
public class FtsIndexingState implements IFtsIndexingState, Closeable {

    /**
     * Creates the folder up front; the cap is 2000 records, which is 82000 bytes at 41 bytes per
     * record.
     */
    public FtsIndexingState(String folderPath, String fileName) {
        Fs.createPath(folderPath);
        stateFilePath = Fn.buildPath(new String[]{folderPath, fileName});
        maxFileLen = 2000 * recordSize();
    }

    @Override
    public void commitPoint(IDateTime point) {
        synchronized (cache) {
            try (RandomAccessFile stateFile = new RandomAccessFile(stateFilePath, "rw")) {
                long len = stateFile.length();
                // Once the cap is reached, the file is cut to its newest half and the new record
                // is written right after the kept bytes, at a record boundary.
                if (len >= maxFileLen)
                    len = this.truncateStateFile(stateFile);

                stateFile.seek(len);
                long currentTime = System.currentTimeMillis();
                var record = new FtsCommittedPoint(point, new DateTime(currentTime));
                stateFile.write(this.serializeRecord(record));
                cache.add(record, currentTime);
            } catch (FileNotFoundException e) {
                throw UncheckedError.wrapError(e);
            } catch (IOException e) {
                throw UncheckedError.wrapError(e);
            }
        }
    }

    /**
     * Serves the newest point from the cache when it is fresh, otherwise reads the file tail;
     * returns null when the file is missing or empty.
     */
    @ReturnNull
    @Override
    public FtsCommittedPoint getLastCommittedPoint() {
        synchronized (cache) {
            var point = cache.tryGetOne();
            if (point != null)
                return point;

            var result = readLastPoints(1);
            if (result.length == 0)
                return null;

            return result[result.length - 1];
        }
    }

    @Override
    public FtsCommittedPoint[] getLastCommittedPoints(int count) {
        synchronized (cache) {
            var result = cache.tryGet(count);
            if (result != null)
                return result;

            return readLastPoints(count);
        }
    }

    /**
     * Counts whole records from the file length; a partial trailing record is ignored and a
     * missing file counts as zero.
     */
    @Override
    public int getRecordCount() {
        synchronized (cache) {
            try (RandomAccessFile stateFile = new RandomAccessFile(stateFilePath, "r")) {
                return (int) (stateFile.length() / recordSize());
            } catch (FileNotFoundException e) {
                return 0;
            } catch (IOException e) {
                throw UncheckedError.wrapError(e);
            }
        }
    }

    @Override
    public boolean removeState() {
        // Returns true unless the delete call throws the library's file-not-found error; the cache
        // is cleared in either case.
        synchronized (cache) {
            int countFiles = 0;
            cache.clear();
            try {
                Fs.deleteFileIfExists(stateFilePath);
                countFiles++;
            } catch (com.e1c.base.exception.FileNotFoundException e) {}
            return countFiles > 0;
        }
    }

    protected FtsCommittedPoint[] readLastPoints(int count) {
        synchronized (cache) {
            try (RandomAccessFile stateFile = new RandomAccessFile(stateFilePath, "r")) {
                // Reads at least four records even for a single-point request, so later small
                // requests can be answered from the cache.
                FtsCommittedPoint[] points = readLastPoints(stateFile, Math.max(4, count));
                cache.update(points);
                return cache.get(count);
            } catch (FileNotFoundException e) {
                return new FtsCommittedPoint[0];
            } catch (IOException e) {
                throw UncheckedError.wrapError(e);
            } catch (ParseException e) {
                throw UncheckedError.wrapError(e);
            }
        }
    }

    /**
     * Reads the last count records in one buffer, shrinking count to the whole records present;
     * the result is in file order, so the newest point is last.
     */
    protected FtsCommittedPoint[] readLastPoints(RandomAccessFile stateFile, int count)
        throws IOException, ParseException {
        long len = stateFile.length();
        if (len == 0L)
            return new FtsCommittedPoint[0];

        int bufLen = this.recordSize() * count;
        // With three records (123 bytes) and count 4, bufLen 164 exceeds 123, so count becomes 3
        // and the whole file is read from offset 0.
        if (bufLen > len) {
            count = (int) (len / recordSize());
            bufLen = (int) len;
        }

        stateFile.seek(len - bufLen);

        byte[] buf = new byte[bufLen];
        stateFile.readFully(buf);

        FtsCommittedPoint[] records = new FtsCommittedPoint[count];
        for (int i = 0; i < records.length; i++) {
            records[i] = this.deserializeRecord(buf, i * recordSize(), recordSize());
        }

        return records;
    }

    /**
     * Empties the file in place and drops cached points; a missing file is ignored, and then the
     * cache is left as is.
     */
    public synchronized void clearState() {
        synchronized (cache) {
            try (RandomAccessFile stateFile = new RandomAccessFile(stateFilePath, "rw")) {
                stateFile.seek(0L);
                stateFile.setLength(0L);
                cache.clear();
            } catch (FileNotFoundException e) {} catch (IOException e) {
                throw UncheckedError.wrapError(e);
            }
        }
    }

    protected long truncateStateFile(RandomAccessFile stateFile) throws IOException {
        int len = (int) stateFile.length();

        // Keeps half the file rounded down to whole records: at 82000 bytes that is 1000 records,
        // 41000 bytes copied from the tail to the start before the length is cut.
        int half = len / 2 / recordSize() * recordSize();
        byte[] buf = new byte[half];
        stateFile.seek(len - buf.length);
        stateFile.read(buf);

        stateFile.seek(0L);
        stateFile.write(buf);
        stateFile.setLength(buf.length);

        return buf.length;
    }

    /**
     * Writes the two timestamps separated by a tab and ended by CRLF; with 19-character timestamps
     * this is exactly 41 bytes, matching recordSize.
     */
    protected byte[] serializeRecord(FtsCommittedPoint point) {
        DateFormat df = getDateFormat();

        StringBuilder sb = new StringBuilder(recordSize());
        sb.append(df.format(point.indexedPoint));
        sb.append("\t");
        sb.append(df.format(point.commitTime));
        sb.append("\r\n");

        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    protected FtsCommittedPoint deserializeRecord(byte[] buf, int offset, int len) throws ParseException {
        // Drops the trailing CRLF before splitting on the tab into the indexed point and the
        // commit time.
        var record = new String(buf, offset, len - 2, StandardCharsets.UTF_8);
        var parts = Str.split(record, '\t');
        DateFormat df = getDateFormat();
        return new FtsCommittedPoint(DateTime.of(df.parse(parts.get(0))), DateTime.of(df.parse(parts.get(1))));
    }

    /**
     * Fixed record length that all file offsets, counts and truncation rely on.
     */
    protected int recordSize() {
        return 41;
    }

    protected DateFormat getDateFormat() {
        return DateFormatters.get("yyyyMMdd'T'HHmmss.SSS").get();
    }

    @Override
    public void close() {

    }

    /**
     * Holds up to the eight newest points, oldest first, and treats them as valid for 100 ms after
     * the last update or append.
     */
    protected static class Cache {
        protected FtsCommittedPoint[] points = new FtsCommittedPoint[0];

        @UnixMillis
        protected long lastUpdated = 0L;

        protected static final int CacheMaxLifeTime = 100;

        public synchronized void update(FtsCommittedPoint[] points) {
            this.points = points;
            this.lastUpdated = System.currentTimeMillis();
        }

        public synchronized void clear() {
            this.points = new FtsCommittedPoint[0];
            this.lastUpdated = 0L;
        }

        public synchronized void add(FtsCommittedPoint point, long currentTime) {
            FtsCommittedPoint[] copy;
            // At eight points the oldest is shifted out, so the array keeps its length and the new
            // point goes last.
            if (points.length >= 8) {
                copy = new FtsCommittedPoint[points.length];
                System.arraycopy(points, 1, copy, 0, points.length - 1);
            } else {
                copy = new FtsCommittedPoint[points.length + 1];
                System.arraycopy(points, 0, copy, 0, points.length);
            }

            copy[copy.length - 1] = point;
            points = copy;

            this.lastUpdated = currentTime;
        }

        public synchronized FtsCommittedPoint[] tryGet(int count) {
            if (canGet(count))
                return get(count);

            return null;
        }

        public synchronized FtsCommittedPoint tryGetOne() {
            if (canGet(1))
                return points[points.length - 1];

            return null;
        }

        public synchronized FtsCommittedPoint[] get(int count) {
            if (points.length <= count)
                return points.clone();

            var copy = new FtsCommittedPoint[count];
            System.arraycopy(points, points.length - count, copy, 0, count);
            return copy;
        }

        /**
         * Fresh means updated no more than 100 ms ago and holding at least count points; after
         * clear, lastUpdated is zero, so nothing is fresh.
         */
        protected boolean canGet(int count) {
            final var elapsed = System.currentTimeMillis() - lastUpdated;
            return elapsed <= CacheMaxLifeTime && points.length >= count;
        }
    }

    protected final String stateFilePath;

    protected final int maxFileLen;

    protected final Cache cache = new Cache();
}
