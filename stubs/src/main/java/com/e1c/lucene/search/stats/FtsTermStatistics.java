// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// the terms found in most documents of indices, written from its uses in this project.
package com.e1c.lucene.search.stats;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.UncheckedError;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.model.FtsHighFreqTerms;
import com.e1c.fts.api.model.FtsTermStats;
import com.e1c.fts.api.search.IFtsTermStatistics;
import com.e1c.fts.api.search.internal.IFtsSearcherProvider;
import com.e1c.meta.Stateless;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.misc.HighFreqTerms;
import org.apache.lucene.misc.TermStats;
import org.apache.lucene.search.IndexSearcher;

@Stateless
public class FtsTermStatistics implements IFtsTermStatistics
{
    @Override
    public FtsHighFreqTerms getHighFreqTerms(int numTerms, String field, String dbName, IReadList<IFtsIndex> indices)
    {
        FtsHighFreqTerms result = new FtsHighFreqTerms();
        result.dbName = dbName;
        result.field = field;
        List<ISharedRef<?>> refs = new ArrayList<>();
        try
        {
            List<IndexReader> readers = new ArrayList<>();
            for (IFtsIndex index : indices)
            {
                for (ISharedRef<?> ref : ((IFtsSearcherProvider) index).getSearchers())
                {
                    refs.add(ref);
                    readers.add(((IndexSearcher) ref.get()).getIndexReader());
                }
            }
            try (MultiReader reader = new MultiReader(readers.toArray(new IndexReader[0]), false))
            {
                if (numTerms <= 0 || MultiTerms.getTerms(reader, field) == null)
                    return result;
                TermStats[] stats = HighFreqTerms.getHighFreqTerms(reader, numTerms, field,
                    new HighFreqTerms.DocFreqComparator());
                result.terms = new FtsTermStats[stats.length];
                for (int i = 0; i < stats.length; i++)
                    result.terms[i] = new FtsTermStats(stats[i].termtext.utf8ToString(), stats[i].docFreq,
                        stats[i].totalTermFreq);
            }
            return result;
        }
        catch (Exception ex)
        {
            throw UncheckedError.wrapError(ex);
        }
        finally
        {
            for (ISharedRef<?> ref : refs)
                ref.close();
        }
    }
}
