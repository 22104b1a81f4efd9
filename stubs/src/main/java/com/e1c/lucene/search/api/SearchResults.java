// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// the found documents of a search, read one by one, holding the searchers until closed, written from its uses in this project.
package com.e1c.lucene.search.api;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.UncheckedError;

import java.io.Closeable;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;

public class SearchResults implements Closeable
{
    public static class TopHits
    {
        public final long totalHits;
        public final ScoreDoc[] scoreDocs;

        public TopHits(long totalHits, ScoreDoc[] scoreDocs)
        {
            this.totalHits = totalHits;
            this.scoreDocs = scoreDocs;
        }
    }

    public final Query query;
    public final TopHits topDocs;
    public final boolean timeExceeded;
    public final int nSkip;
    public final int nTake;
    // Documents of this page, that items gives.
    public final int numDocs;
    public final Enumeration<ResultItem> items;
    protected final IndexReader reader;
    protected final IReadList<ISharedRef<IndexSearcher>> searchers;
    protected boolean closed;

    public SearchResults(Query query, TopHits topDocs, boolean timeExceeded, int nSkip, int nTake,
        IntFunction<ResultItem> itemAt, IndexReader reader, IReadList<ISharedRef<IndexSearcher>> searchers)
    {
        this.query = query;
        this.topDocs = topDocs;
        this.timeExceeded = timeExceeded;
        this.nSkip = nSkip;
        this.nTake = nTake;
        this.numDocs = topDocs.scoreDocs.length;
        this.reader = reader;
        this.searchers = searchers;
        this.items = new Enumeration<ResultItem>()
        {
            int next = 0;

            @Override
            public boolean hasMoreElements()
            {
                return next < numDocs;
            }

            @Override
            public ResultItem nextElement()
            {
                if (next >= numDocs)
                    throw new NoSuchElementException();
                return itemAt.apply(next++);
            }
        };
    }

    // Releases the searchers taken for the search.
    @Override
    public synchronized void close()
    {
        if (closed)
            return;
        closed = true;
        try
        {
            reader.close();
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
        finally
        {
            for (ISharedRef<IndexSearcher> s : searchers)
                s.close();
        }
    }
}
