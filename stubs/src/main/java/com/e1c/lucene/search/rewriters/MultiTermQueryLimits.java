// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// limits for the expansion of word patterns inside near queries, written from its uses in this project.
package com.e1c.lucene.search.rewriters;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.Dto;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.queries.spans.SpanNearQuery;
import org.apache.lucene.queries.spans.SpanOrQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.search.AutomatonQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.automaton.Automata;
import org.apache.lucene.util.automaton.Operations;

@Dto
public class MultiTermQueryLimits extends SimpleConfig<MultiTermQueryLimits>
{
    // Terms all patterns of one near query may expand to together.
    public int maxTotalTermsCount = 200_000;
    // A prefix pattern with at most this many fixed chars is greedy: its terms are limited in length.
    public int greedyPatternMaxLength = 2;
    // Greedy patterns expand only to terms of at most this length beyond their prefix less one.
    public int maxTermLenForSingleCharPrefix = 10;

    // Applies the limits to the patterns of near queries; scoringPatterns gives all patterns scores by term.
    public Query apply(Query query, boolean limitNear, boolean scoringPatterns)
    {
        if (query instanceof BooleanQuery)
        {
            BooleanQuery bq = (BooleanQuery) query;
            BooleanQuery.Builder b = new BooleanQuery.Builder().setMinimumNumberShouldMatch(bq.getMinimumNumberShouldMatch());
            for (BooleanClause c : bq.clauses())
                b.add(apply(c.getQuery(), limitNear, scoringPatterns), c.getOccur());
            return b.build();
        }
        if (query instanceof BoostQuery)
        {
            BoostQuery q = (BoostQuery) query;
            return new BoostQuery(apply(q.getQuery(), limitNear, scoringPatterns), q.getBoost());
        }
        if (query instanceof ConstantScoreQuery)
            return new ConstantScoreQuery(apply(((ConstantScoreQuery) query).getQuery(), limitNear, scoringPatterns));
        if (limitNear && query instanceof SpanNearQuery)
        {
            List<SpanMultiTermQueryWrapper<?>> patterns = new ArrayList<>();
            collectPatterns((SpanQuery) query, patterns);
            if (patterns.isEmpty())
                return query;
            int perPattern = Math.max(1, Math.min(IndexSearcher.getMaxClauseCount(), maxTotalTermsCount / patterns.size()));
            return limitSpans((SpanQuery) query, perPattern);
        }
        if (scoringPatterns && query instanceof MultiTermQuery)
            ((MultiTermQuery) query).setRewriteMethod(new MultiTermQuery.TopTermsScoringBooleanQueryRewrite(
                IndexSearcher.getMaxClauseCount()));
        return query;
    }

    protected void collectPatterns(SpanQuery query, List<SpanMultiTermQueryWrapper<?>> to)
    {
        if (query instanceof SpanMultiTermQueryWrapper)
            to.add((SpanMultiTermQueryWrapper<?>) query);
        else if (query instanceof SpanNearQuery)
        {
            for (SpanQuery q : ((SpanNearQuery) query).getClauses())
                collectPatterns(q, to);
        }
        else if (query instanceof SpanOrQuery)
        {
            for (SpanQuery q : ((SpanOrQuery) query).getClauses())
                collectPatterns(q, to);
        }
    }

    protected SpanQuery limitSpans(SpanQuery query, int perPattern)
    {
        if (query instanceof SpanNearQuery)
        {
            SpanNearQuery q = (SpanNearQuery) query;
            SpanQuery[] clauses = q.getClauses().clone();
            for (int i = 0; i < clauses.length; i++)
                clauses[i] = limitSpans(clauses[i], perPattern);
            return new SpanNearQuery(clauses, q.getSlop(), q.isInOrder());
        }
        if (query instanceof SpanOrQuery)
        {
            SpanQuery[] clauses = ((SpanOrQuery) query).getClauses().clone();
            for (int i = 0; i < clauses.length; i++)
                clauses[i] = limitSpans(clauses[i], perPattern);
            return new SpanOrQuery(clauses);
        }
        if (!(query instanceof SpanMultiTermQueryWrapper))
            return query;
        MultiTermQuery pattern = (MultiTermQuery) ((SpanMultiTermQueryWrapper<?>) query).getWrappedQuery();
        if (pattern instanceof PrefixQuery)
        {
            Term prefix = ((PrefixQuery) pattern).getPrefix();
            int len = prefix.text().codePointCount(0, prefix.text().length());
            if (len <= greedyPatternMaxLength)
                pattern = new AutomatonQuery(prefix, Operations.concatenate(Automata.makeString(prefix.text()),
                    Operations.repeat(Automata.makeAnyChar(), 0, Math.max(0, maxTermLenForSingleCharPrefix - 1))));
        }
        SpanMultiTermQueryWrapper<MultiTermQuery> limited = new SpanMultiTermQueryWrapper<>(pattern);
        limited.setRewriteMethod(new SpanMultiTermQueryWrapper.TopTermsSpanBooleanQueryRewrite(perPattern));
        return limited;
    }
}
