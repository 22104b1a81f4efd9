// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// builds queries on typed attribute fields from the bounds written in a query, written from its uses in this project.
package com.e1c.lucene.convert.query;

import com.e1c.lucene.convert.api.FieldConverters;
import com.e1c.lucene.convert.api.IConvertersFinder;
import com.e1c.lucene.convert.map.FtsAttrToFieldConverters;
import com.e1c.lucene.query.api.IQueryAdjuster;
import com.e1c.lucene.text.TermReader;

import java.util.Objects;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;

public class QueryAdjuster implements IQueryAdjuster
{
    protected final IConvertersFinder convertersFinder;
    protected final TermReader terms = new TermReader(FtsAttrToFieldConverters.StrictAnalyzer);

    public QueryAdjuster(IConvertersFinder convertersFinder)
    {
        this.convertersFinder = Objects.requireNonNull(convertersFinder);
    }

    @Override
    public Query makeFieldQuery(String field, String lower, String upper)
    {
        FieldConverters conv = convertersFinder.findConverters(field);
        if (conv == null)
            return null;
        Object lo = lower == null ? null : conv.textToLucene.convert(lower);
        Object hi = upper == null ? null : conv.textToLucene.convert(upper);
        Object any = lo != null ? lo : hi;
        if (any instanceof Long)
            return LongPoint.newRangeQuery(field, lo == null ? Long.MIN_VALUE : (Long) lo, hi == null ? Long.MAX_VALUE : (Long) hi);
        if (any instanceof Double)
            return DoublePoint.newRangeQuery(field, lo == null ? Double.NEGATIVE_INFINITY : (Double) lo,
                hi == null ? Double.POSITIVE_INFINITY : (Double) hi);
        if (lower != null && lower.equals(upper))
        {
            String[] words = terms.readTerms(lower);
            if (words.length == 0)
                return new MatchNoDocsQuery();
            return words.length == 1 ? new TermQuery(new Term(field, words[0])) : new PhraseQuery(field, words);
        }
        return TermRangeQuery.newStringRange(field, lo == null ? null : lo.toString().toLowerCase(),
            hi == null ? null : hi.toString().toLowerCase(), true, true);
    }
}
