// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// runs queries over several index searchers at once and reads the found documents, written from its uses in this project.
package com.e1c.lucene.search.engine;

import com.e1c.base.collection.IReadList;
import com.e1c.base.time.Duration;
import com.e1c.fts.api.search.DocNum;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.search.PreloadFields;
import com.e1c.lucene.search.api.ResultItem;
import com.e1c.lucene.search.api.SearchResults;
import com.e1c.lucene.search.rewriters.MultiTermQueryLimits;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.lucene.text.api.ITextFragmentFinder;
import com.e1c.lucene.text.api.ITextFragmentFinderFactory;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.QueryTimeoutImpl;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.apache.lucene.util.IOUtils;

@Threadsafe
public class SearchEngine
{
    protected static final int TitleMaxLength = 100;

    protected final SearchEngineConfig cfg;
    protected final ITextFragmentFinderFactory fragmentFinders;
    protected final ILuceneIndexFactory indexFactory;

    public SearchEngine(SearchEngineConfig cfg, ITextFragmentFinderFactory fragmentFinders,
        ILuceneIndexFactory indexFactory)
    {
        this.cfg = Objects.requireNonNull(cfg);
        this.fragmentFinders = Objects.requireNonNull(fragmentFinders);
        this.indexFactory = Objects.requireNonNull(indexFactory);
    }

    public SearchEngineConfig getConfig()
    {
        return cfg;
    }

    // The results own the query's searchers from here on and release them when closed.
    public SearchResults search(SearchEngineQuery q) throws IOException
    {
        MultiReader reader = openReader(q);
        try
        {
            IndexSearcher searcher = newSearcher(q, reader);
            Query query = prepareQuery(q);
            int n = (int) Math.min((long) q.skip + q.take, reader.maxDoc());
            long total;
            ScoreDoc[] docs;
            if (n <= 0)
            {
                total = searcher.count(query);
                docs = new ScoreDoc[0];
            }
            else
            {
                TopDocs top = searcher.search(query, new TopScoreDocCollectorManager(n, Integer.MAX_VALUE));
                total = top.totalHits.value;
                docs = top.scoreDocs.length > q.skip
                    ? Arrays.copyOfRange(top.scoreDocs, q.skip, top.scoreDocs.length)
                    : new ScoreDoc[0];
            }
            return makeResults(q, reader, new SearchResults.TopHits(total, docs), searcher.timedOut());
        }
        catch (Throwable t)
        {
            IOUtils.closeWhileHandlingException(reader);
            throw t;
        }
    }

    // Fragments and scores of the given documents only; unknown document numbers are skipped.
    public SearchResults findFragments(SearchEngineQuery q, IReadList<DocNum> docNums) throws IOException
    {
        MultiReader reader = openReader(q);
        try
        {
            IndexSearcher searcher = newSearcher(q, reader);
            Query query = prepareQuery(q);
            List<ScoreDoc> docs = new ArrayList<>();
            int[] starts = docStarts(q);
            for (DocNum d : docNums)
            {
                if (d.iReader < 0 || d.iReader >= starts.length - 1 || d.docNum < 0
                    || starts[d.iReader] + d.docNum >= starts[d.iReader + 1])
                    continue;
                int doc = starts[d.iReader] + d.docNum;
                docs.add(new ScoreDoc(doc, searcher.explain(query, doc).getValue().floatValue()));
            }
            ScoreDoc[] found = docs.toArray(new ScoreDoc[0]);
            return makeResults(q, reader, new SearchResults.TopHits(found.length, found), false);
        }
        catch (Throwable t)
        {
            IOUtils.closeWhileHandlingException(reader);
            throw t;
        }
    }

    protected MultiReader openReader(SearchEngineQuery q) throws IOException
    {
        IndexReader[] readers = new IndexReader[q.searchers.knownSize()];
        for (int i = 0; i < readers.length; i++)
            readers[i] = q.searchers.get(i).get().getIndexReader();
        return new MultiReader(readers, false);
    }

    protected IndexSearcher newSearcher(SearchEngineQuery q, IndexReader reader)
    {
        Executor executor = q.multiThreadSearch ? indexFactory.getExecutor() : null;
        IndexSearcher searcher = executor != null ? new IndexSearcher(reader, executor) : new IndexSearcher(reader);
        Duration timeout = q.searchTimeout != null && q.searchTimeout.toMillis() > 0 ? q.searchTimeout : cfg.searchTimeout;
        if (timeout != null && timeout.toMillis() > 0)
            searcher.setTimeout(new QueryTimeoutImpl(timeout.toMillis()));
        return searcher;
    }

    protected Query prepareQuery(SearchEngineQuery q)
    {
        Query query = q.query;
        MultiTermQueryLimits limits = cfg.spanNearQueryLimits != null ? cfg.spanNearQueryLimits : new MultiTermQueryLimits();
        query = limits.apply(query, q.useSpanNearQueryLimits, !q.newMultiTermConstScores);
        return q.noScoring ? new ConstantScoreQuery(query) : query;
    }

    // First global document number of each searcher's reader, and the total at the end.
    protected static int[] docStarts(SearchEngineQuery q)
    {
        int[] starts = new int[q.searchers.knownSize() + 1];
        for (int i = 1; i < starts.length; i++)
            starts[i] = starts[i - 1] + q.searchers.get(i - 1).get().getIndexReader().maxDoc();
        return starts;
    }

    protected SearchResults makeResults(SearchEngineQuery q, MultiReader reader, SearchResults.TopHits hits,
        boolean timeExceeded) throws IOException
    {
        int[] starts = Arrays.copyOf(docStarts(q), q.searchers.knownSize());
        FragmentConfig fragCfg = q.fragmentConfig != null ? q.fragmentConfig : cfg.fragCfg;
        ITextFragmentFinder finder = q.needFragments
            ? fragmentFinders.createFragmentFinder(q.query, q.highlightAnalyzer, fragCfg, cfg.textMarkupCfg)
            : null;
        Set<String> textFields = new HashSet<>();
        if (q.needTitles)
        {
            textFields.add(cfg.titleField);
            textFields.add(cfg.defaultContentField);
        }
        if (finder != null)
            textFields.add(fragCfg.fieldName);
        StoredFields stored = reader.storedFields();
        return new SearchResults(q.query, hits, timeExceeded, q.skip, q.take, i ->
        {
            ScoreDoc sd = hits.scoreDocs[i];
            try
            {
                ResultItem item = new ResultItem();
                item.readerIndex = ReaderUtil.subIndex(sd.doc, starts);
                item.docNum = sd.doc - starts[item.readerIndex];
                item.docScore = sd.score;
                item.doc = new PreloadFields(stored, sd.doc, q.fieldsToLoad);
                PreloadFields texts = textFields.isEmpty() ? null : new PreloadFields(stored, sd.doc, textFields);
                if (q.needTitles)
                {
                    item.title = texts.getString(cfg.titleField);
                    if (item.title.isEmpty() && q.titleFromContent)
                    {
                        item.title = makeTitle(texts.getString(cfg.defaultContentField));
                        item.generatedTitle = !item.title.isEmpty();
                    }
                }
                if (finder != null)
                    item.fragments = finder.findFragments(texts.getString(fragCfg.fieldName));
                return item;
            }
            catch (IOException ex)
            {
                throw new UncheckedIOException(ex);
            }
        }, reader, q.searchers);
    }

    // The first non-empty line of the content, cut at a word end to TitleMaxLength chars.
    protected static String makeTitle(String content)
    {
        for (String line : content.split("[\r\n]+"))
        {
            String title = line.strip();
            if (title.isEmpty())
                continue;
            if (title.length() <= TitleMaxLength)
                return title;
            int cut = title.lastIndexOf(' ', TitleMaxLength);
            return title.substring(0, cut > TitleMaxLength / 2 ? cut : TitleMaxLength) + "...";
        }
        return "";
    }
}
