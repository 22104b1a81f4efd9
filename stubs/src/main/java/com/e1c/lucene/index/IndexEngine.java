// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// one Lucene index folder with its writer, read mode and near-real-time searchers, written from its uses in this project.
package com.e1c.lucene.index;

import com.e1c.base.ISharedRef;
import com.e1c.base.concurrent.Async;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.io.ICompoundPath;
import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.util.IOUtils;

@Threadsafe
public class IndexEngine implements Closeable
{
    public enum Where
    {
        BeforeOpen, BeforeClose, AfterClose
    }

    public enum CalcSize
    {
        Silent, SilentSync
    }

    public interface WarningEvents
    {
        // true when the pending deletions were dealt with
        boolean onHasPendingDeletions(IndexEngine index, Where where);
    }

    protected static final String LastUpdated = "lastUpdated";
    protected static final String LastAdded = "lastAdded";

    protected final ICompoundPath folder;
    protected final IndexEngineConfig cfg;
    protected final ILuceneIndexFactory factory;
    protected final WarningEvents warnings;
    protected final Logger log;
    protected final FSDirectory dir;
    // Writes hold the read lock; switching between read and write mode and closing hold the write lock.
    protected final ReentrantReadWriteLock modeLock = new ReentrantReadWriteLock();
    protected final AtomicInteger openedRefs = new AtomicInteger();
    protected volatile IndexWriter writer;
    protected volatile SearcherManager searchers;
    protected volatile long lastUpdated;
    protected volatile long lastAdded;
    protected volatile boolean closed;

    public IndexEngine(ICompoundPath folder, IndexEngineConfig cfg, ILuceneIndexFactory factory,
        @Nullable WarningEvents warnings, @Nullable Logger log)
    {
        this.folder = folder;
        this.cfg = cfg;
        this.factory = factory;
        this.warnings = warnings;
        this.log = log != null ? log : factory.getLogger();
        try
        {
            this.dir = factory.openDirectory(folder.get());
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
        try
        {
            checkPendingDeletions(Where.BeforeOpen);
            openWriter();
            Map<String, String> data = SegmentInfos.readLatestCommit(dir).getUserData();
            lastUpdated = Long.parseLong(data.getOrDefault(LastUpdated, "0"));
            lastAdded = Long.parseLong(data.getOrDefault(LastAdded, "0"));
        }
        catch (Throwable t)
        {
            IOUtils.closeWhileHandlingException(searchers, writer, dir);
            throw UncheckedError.wrapError(t);
        }
    }

    protected void openWriter() throws IOException
    {
        boolean exists = DirectoryReader.indexExists(dir);
        IndexWriter w = new IndexWriter(dir, factory.createWriterConfig(cfg.indexingPurpose));
        if (!exists)
            w.commit();
        SearcherManager old = searchers;
        searchers = new SearcherManager(w, null);
        writer = w;
        IOUtils.close(old);
    }

    @FunctionalInterface
    protected interface WriteOp<T>
    {
        T apply(IndexWriter w) throws IOException;
    }

    // Runs op on the writer (reopened after read mode), then commits and refreshes the searchers.
    protected <T> T write(boolean added, WriteOp<T> op)
    {
        for (;;)
        {
            modeLock.readLock().lock();
            try
            {
                checkOpen();
                IndexWriter w = writer;
                if (w != null)
                {
                    T result = op.apply(w);
                    long now = System.currentTimeMillis();
                    lastUpdated = now;
                    if (added)
                        lastAdded = now;
                    commit(w);
                    searchers.maybeRefreshBlocking();
                    return result;
                }
            }
            catch (IOException ex)
            {
                throw UncheckedError.wrapError(ex);
            }
            finally
            {
                modeLock.readLock().unlock();
            }
            modeLock.writeLock().lock();
            try
            {
                checkOpen();
                if (writer == null)
                    openWriter();
            }
            catch (IOException ex)
            {
                throw UncheckedError.wrapError(ex);
            }
            finally
            {
                modeLock.writeLock().unlock();
            }
        }
    }

    protected void commit(IndexWriter w) throws IOException
    {
        Map<String, String> data = new HashMap<>();
        data.put(LastUpdated, Long.toString(lastUpdated));
        data.put(LastAdded, Long.toString(lastAdded));
        w.setLiveCommitData(data.entrySet());
        w.commit();
    }

    protected void checkOpen()
    {
        if (closed)
            throw new AlreadyClosedException("Index engine is closed: " + folder.get());
    }

    public void addDocuments(List<Document> docs)
    {
        write(true, w -> w.addDocuments(docs));
    }

    // Deletes the documents found by the key queries and adds the new ones in one commit.
    public void updateDocuments(Query[] keys, List<Document> docs)
    {
        write(true, w ->
        {
            w.deleteDocuments(keys);
            return w.addDocuments(docs);
        });
    }

    public int deleteDocuments(Query... queries)
    {
        int count = 0;
        try (ISharedRef<IndexSearcher> ref = getIndexSearcher())
        {
            for (Query q : queries)
                count += ref.get().count(q);
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
        write(false, w -> w.deleteDocuments(queries));
        return count;
    }

    public int deleteAllDocuments()
    {
        int count = numDocs();
        write(false, IndexWriter::deleteAll);
        return count;
    }

    public void addIndexes(String folderPath)
    {
        try (FSDirectory other = FSDirectory.open(Path.of(folderPath)))
        {
            write(true, w -> w.addIndexes(other));
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
    }

    public void forceMerge(Async async)
    {
        write(false, w ->
        {
            w.forceMerge(1, async == Async.Off);
            return null;
        });
    }

    public void forceMergeDeletes(Async async)
    {
        write(false, w ->
        {
            w.forceMergeDeletes(async == Async.Off);
            return null;
        });
    }

    public boolean isReadMode()
    {
        return writer == null;
    }

    // Fails instead of waiting when writes are running or merges are pending.
    public boolean trySetReadMode()
    {
        if (!modeLock.writeLock().tryLock())
            return false;
        try
        {
            IndexWriter w = writer;
            if (w != null && w.hasPendingMerges())
                return false;
            return toReadMode();
        }
        finally
        {
            modeLock.writeLock().unlock();
        }
    }

    public boolean switchToReadMode(long timeoutMillis)
    {
        try
        {
            if (!modeLock.writeLock().tryLock(timeoutMillis, TimeUnit.MILLISECONDS))
                return false;
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return false;
        }
        try
        {
            return toReadMode();
        }
        finally
        {
            modeLock.writeLock().unlock();
        }
    }

    // Commits and closes the writer, freeing its lock and buffers; searchers then read the last commit.
    protected boolean toReadMode()
    {
        checkOpen();
        IndexWriter w = writer;
        if (w == null)
            return true;
        try
        {
            if (w.hasUncommittedChanges())
                w.commit();
            w.close();
            writer = null;
            SearcherManager old = searchers;
            searchers = new SearcherManager(dir, null);
            old.close();
            return true;
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
    }

    public ISharedRef<IndexSearcher> getIndexSearcher()
    {
        checkOpen();
        SearcherManager manager = searchers;
        IndexSearcher searcher;
        try
        {
            searcher = manager.acquire();
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
        openedRefs.incrementAndGet();
        AtomicBoolean released = new AtomicBoolean();
        return new ISharedRef<IndexSearcher>()
        {
            @Override
            public IndexSearcher get()
            {
                return searcher;
            }

            @Override
            public void close()
            {
                if (!released.compareAndSet(false, true))
                    return;
                openedRefs.decrementAndGet();
                try
                {
                    manager.release(searcher);
                }
                catch (IOException ex)
                {
                    throw UncheckedError.wrapError(ex);
                }
            }
        };
    }

    public int openedRefsCount()
    {
        return openedRefs.get();
    }

    public int numDocs()
    {
        try (ISharedRef<IndexSearcher> ref = getIndexSearcher())
        {
            return ref.get().getIndexReader().numDocs();
        }
    }

    public int getSegmentCount()
    {
        try (ISharedRef<IndexSearcher> ref = getIndexSearcher())
        {
            return ref.get().getIndexReader().leaves().size();
        }
    }

    public ICompoundPath getIndexFolderPath()
    {
        return folder;
    }

    @UnixMillis
    public long lastUpdatedTimePoint()
    {
        return lastUpdated;
    }

    @UnixMillis
    public long lastAddedDocumentsTimePoint()
    {
        return lastAdded;
    }

    public void syncMetaData()
    {
        try
        {
            dir.syncMetaData();
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
    }

    // Sum of the folder's file sizes; files removed meanwhile by merges are skipped, errors give what was summed.
    public long calcTotalSize(CalcSize flags)
    {
        long total = 0;
        try
        {
            if (flags == CalcSize.SilentSync)
                dir.syncMetaData();
            for (String file : dir.listAll())
            {
                try
                {
                    total += dir.fileLength(file);
                }
                catch (NoSuchFileException | FileNotFoundException ex)
                {
                    continue;
                }
            }
        }
        catch (IOException ex)
        {
            warn("Failed to calculate index size: " + folder.get(), ex);
        }
        return total;
    }

    // Reads the given percent of every index file, so that the OS keeps them in its cache.
    public boolean tryWarmUp(int percent)
    {
        if (closed)
            return false;
        byte[] buf = new byte[1 << 16];
        try
        {
            for (String file : dir.listAll())
            {
                if (file.equals(IndexWriter.WRITE_LOCK_NAME))
                    continue;
                try (IndexInput in = dir.openInput(file, IOContext.READONCE))
                {
                    long size = in.length() * Math.min(100, Math.max(0, percent)) / 100;
                    for (long done = 0; done < size; done += buf.length)
                        in.readBytes(buf, 0, (int) Math.min(buf.length, size - done));
                }
                catch (NoSuchFileException | FileNotFoundException ex)
                {
                    continue;
                }
            }
            return true;
        }
        catch (IOException | AlreadyClosedException ex)
        {
            warn("Failed to warm up index: " + folder.get(), ex);
            return false;
        }
    }

    public boolean tryToDeletePendingFiles(long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (;;)
        {
            try
            {
                dir.deletePendingFiles();
                if (dir.getPendingDeletions().isEmpty())
                    return true;
            }
            catch (IOException ex)
            {
                warn("Failed to delete pending files: " + folder.get(), ex);
            }
            if (System.currentTimeMillis() >= end)
                return false;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    protected void checkPendingDeletions(Where where) throws IOException
    {
        if (warnings != null && !dir.getPendingDeletions().isEmpty())
            warnings.onHasPendingDeletions(this, where);
    }

    protected void warn(String msg, Throwable ex)
    {
        if (log != null)
            log.log(Level.WARNING, msg, ex);
    }

    @Override
    public void close()
    {
        modeLock.writeLock().lock();
        try
        {
            if (closed)
                return;
            closed = true;
            checkPendingDeletions(Where.BeforeClose);
            IOUtils.close(searchers, writer);
            checkPendingDeletions(Where.AfterClose);
            dir.close();
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
        finally
        {
            modeLock.writeLock().unlock();
        }
    }
}
