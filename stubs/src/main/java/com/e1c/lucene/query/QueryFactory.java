// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// builds Lucene queries from analysed text, written from its uses in this project.
package com.e1c.lucene.query;

import com.e1c.base.collection.ILineList;
import com.e1c.core.collection.LineList;
import com.e1c.lucene.query.api.ITermsWithConstScore;
import com.e1c.meta.PassNull;
import com.e1c.meta.ReturnNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.queries.spans.SpanNearQuery;
import org.apache.lucene.queries.spans.SpanOrQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.queries.spans.SpanTermQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.LevenshteinAutomata;

public class QueryFactory
{
    public static class Opt
    {
        public boolean stemmingAsWildcard = false;
        public int minAlphaPrefixLen = 0;
        public boolean patternsInPhrase = false;
        public boolean doStemming = true;
    }

    protected final Opt opt;
    protected final Analyzer stemAnalyzer;
    protected final Analyzer strictAnalyzer;
    protected final ITermsWithConstScore constScoreTerms;

    public QueryFactory(@PassNull Opt opt, Analyzer stemAnalyzer, Analyzer strictAnalyzer)
    {
        this(opt, stemAnalyzer, strictAnalyzer, ITermsWithConstScore.Empty);
    }

    public QueryFactory(@PassNull Opt opt, Analyzer stemAnalyzer, Analyzer strictAnalyzer, ITermsWithConstScore terms)
    {
        this.opt = opt != null ? opt : new Opt();
        this.stemAnalyzer = Objects.requireNonNull(stemAnalyzer);
        this.strictAnalyzer = Objects.requireNonNull(strictAnalyzer);
        this.constScoreTerms = terms != null ? terms : ITermsWithConstScore.Empty;
    }

    public ILineList<String> splitToTerms(String field, String text)
    {
        LineList<String> result = new LineList<>();
        for (Token t : analyze(strictAnalyzer, field, text))
            result.addAll(t.terms);
        return result;
    }

    @ReturnNull
    public Query newExactQuery(String field, Object value)
    {
        if (value instanceof String)
        {
            Query q = fromTokens(field, analyze(strictAnalyzer, field, (String) value), 0);
            return q != null ? q : new TermQuery(new Term(field, (String) value));
        }
        if (value instanceof Iterable)
        {
            PhraseQuery.Builder b = new PhraseQuery.Builder();
            for (Object t : (Iterable<?>) value)
                b.add(new Term(field, String.valueOf(t)));
            return b.build();
        }
        if (value instanceof Integer)
            return IntPoint.newExactQuery(field, (Integer) value);
        if (value instanceof Long)
            return LongPoint.newExactQuery(field, (Long) value);
        if (value instanceof Float)
            return FloatPoint.newExactQuery(field, (Float) value);
        if (value instanceof Double)
            return DoublePoint.newExactQuery(field, (Double) value);
        if (value instanceof BytesRef)
            return new TermQuery(new Term(field, (BytesRef) value));
        return null;
    }

    public Query combineMustQueries(List<Query> queries)
    {
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        for (Query q : queries)
            b.add(q, BooleanClause.Occur.MUST);
        return b.build();
    }

    @ReturnNull
    public Query newWordQuery(String field, String word, boolean stem)
    {
        boolean doStem = stem && opt.doStemming;
        List<Token> tokens = analyze(doStem ? stemAnalyzer : strictAnalyzer, field, word);
        Query q = fromTokens(field, tokens, 0);
        if (q == null || !doStem || !opt.stemmingAsWildcard || tokens.size() != 1)
            return q;
        String stemmed = tokens.get(0).terms.get(0);
        List<Token> strict = analyze(strictAnalyzer, field, word);
        String exact = strict.size() == 1 ? strict.get(0).terms.get(0) : null;
        if (exact == null || exact.equals(stemmed) || !exact.startsWith(stemmed)
            || letters(stemmed, stemmed.length()) < Math.max(1, opt.minAlphaPrefixLen))
            return q;
        return new BooleanQuery.Builder()
            .add(q, BooleanClause.Occur.SHOULD)
            .add(new PrefixQuery(new Term(field, stemmed)), BooleanClause.Occur.SHOULD)
            .build();
    }

    @ReturnNull
    public Query newPhraseQuery(String field, String text, int slop, boolean stem)
    {
        Analyzer analyzer = stem && opt.doStemming ? stemAnalyzer : strictAnalyzer;
        if (!opt.patternsInPhrase || wildcardAt(text) < 0)
            return fromTokens(field, analyze(analyzer, field, text), slop);
        List<Query> words = new ArrayList<>();
        for (String w : text.trim().split("\\s+"))
        {
            Query q = wildcardAt(w) >= 0 ? newPatternQuery(field, w) : null;
            if (q == null)
                q = fromTokens(field, analyze(analyzer, field, w.replace("*", "").replace("?", "")), 0);
            if (q != null)
                words.add(q);
        }
        return words.size() == 1 ? words.get(0) : newNearQuery(words, slop, true);
    }

    @ReturnNull
    public Query newPatternQuery(String field, String pattern)
    {
        int first = wildcardAt(pattern);
        if (first < 0 || letters(pattern, first) < opt.minAlphaPrefixLen)
            return null;
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (int i = 0; i <= pattern.length(); i++)
        {
            if (i == pattern.length() || pattern.charAt(i) == '*' || pattern.charAt(i) == '?')
            {
                if (i > start)
                    sb.append(normalize(field, pattern.substring(start, i)));
                if (i < pattern.length())
                    sb.append(pattern.charAt(i));
                start = i + 1;
            }
        }
        String p = sb.toString();
        int at = wildcardAt(p);
        if (at == p.length() - 1 && p.charAt(at) == '*')
            return new PrefixQuery(new Term(field, p.substring(0, at)));
        return new WildcardQuery(new Term(field, p));
    }

    @ReturnNull
    public Query newFuzzyQuery(String field, String word, Number fuzzy, int prefixLen)
    {
        List<Token> tokens = analyze(strictAnalyzer, field, word);
        if (tokens.size() != 1)
            return fromTokens(field, tokens, 0);
        String text = tokens.get(0).terms.get(0);
        int edits = fuzzy.floatValue() < 1
            ? FuzzyQuery.floatToEdits(fuzzy.floatValue(), text.codePointCount(0, text.length()))
            : Math.min(fuzzy.intValue(), LevenshteinAutomata.MAXIMUM_SUPPORTED_DISTANCE);
        return new FuzzyQuery(new Term(field, text), edits, Math.max(0, prefixLen));
    }

    public Query newRangeQuery(String field, String lower, String upper)
    {
        return TermRangeQuery.newStringRange(field,
            lower == null ? null : normalize(field, lower),
            upper == null ? null : normalize(field, upper), true, true);
    }

    public Query newNearQuery(List<Query> queries, int distance, boolean inOrder)
    {
        SpanQuery[] spans = new SpanQuery[queries.size()];
        for (int i = 0; i < spans.length; i++)
        {
            spans[i] = toSpan(queries.get(i));
            if (spans[i] == null)
                return combineMustQueries(queries);
        }
        try
        {
            return new SpanNearQuery(spans, Math.max(0, distance), inOrder);
        }
        catch (IllegalArgumentException ex)
        {
            return combineMustQueries(queries);
        }
    }

    @ReturnNull
    protected SpanQuery toSpan(Query q)
    {
        if (q instanceof SpanQuery)
            return (SpanQuery) q;
        if (q instanceof TermQuery)
            return new SpanTermQuery(((TermQuery) q).getTerm());
        if (q instanceof ConstantScoreQuery)
            return toSpan(((ConstantScoreQuery) q).getQuery());
        if (q instanceof BoostQuery)
            return toSpan(((BoostQuery) q).getQuery());
        if (q instanceof MultiTermQuery)
            return new SpanMultiTermQueryWrapper<>((MultiTermQuery) q);
        List<SpanQuery> list = new ArrayList<>();
        if (q instanceof PhraseQuery)
        {
            for (Term t : ((PhraseQuery) q).getTerms())
                list.add(new SpanTermQuery(t));
            return new SpanNearQuery(list.toArray(new SpanQuery[0]), ((PhraseQuery) q).getSlop(), true);
        }
        if (q instanceof MultiPhraseQuery)
        {
            for (Term[] terms : ((MultiPhraseQuery) q).getTermArrays())
            {
                List<SpanQuery> or = new ArrayList<>();
                for (Term t : terms)
                    or.add(new SpanTermQuery(t));
                list.add(new SpanOrQuery(or.toArray(new SpanQuery[0])));
            }
            return new SpanNearQuery(list.toArray(new SpanQuery[0]), ((MultiPhraseQuery) q).getSlop(), true);
        }
        if (q instanceof BooleanQuery)
        {
            for (BooleanClause c : ((BooleanQuery) q).clauses())
            {
                SpanQuery s = c.getOccur() == BooleanClause.Occur.SHOULD ? toSpan(c.getQuery()) : null;
                if (s == null)
                    return null;
                list.add(s);
            }
            return list.isEmpty() ? null : new SpanOrQuery(list.toArray(new SpanQuery[0]));
        }
        return null;
    }

    @ReturnNull
    protected Query fromTokens(String field, List<Token> tokens, int slop)
    {
        if (tokens.isEmpty())
            return null;
        if (tokens.size() == 1)
        {
            List<String> terms = tokens.get(0).terms;
            if (terms.size() == 1)
                return newTermQuery(field, terms.get(0));
            BooleanQuery.Builder b = new BooleanQuery.Builder();
            for (String t : terms)
                b.add(newTermQuery(field, t), BooleanClause.Occur.SHOULD);
            return b.build();
        }
        boolean stacked = tokens.stream().anyMatch(t -> t.terms.size() > 1);
        if (!stacked)
        {
            PhraseQuery.Builder b = new PhraseQuery.Builder().setSlop(slop);
            for (Token t : tokens)
                b.add(new Term(field, t.terms.get(0)), t.position);
            return b.build();
        }
        MultiPhraseQuery.Builder b = new MultiPhraseQuery.Builder().setSlop(slop);
        for (Token t : tokens)
            b.add(t.terms.stream().map(s -> new Term(field, s)).toArray(Term[]::new), t.position);
        return b.build();
    }

    protected Query newTermQuery(String field, String text)
    {
        Query q = new TermQuery(new Term(field, text));
        return constScoreTerms.needConstScore(text) ? new ConstantScoreQuery(q) : q;
    }

    protected String normalize(String field, String text)
    {
        return strictAnalyzer.normalize(field, text.toLowerCase(Locale.ROOT)).utf8ToString();
    }

    protected List<Token> analyze(Analyzer analyzer, String field, String text)
    {
        List<Token> tokens = new ArrayList<>();
        try (TokenStream ts = analyzer.tokenStream(field, text))
        {
            CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            PositionIncrementAttribute inc = ts.addAttribute(PositionIncrementAttribute.class);
            ts.reset();
            int position = -1;
            while (ts.incrementToken())
            {
                if (term.length() == 0)
                    continue;
                if (inc.getPositionIncrement() > 0 || tokens.isEmpty())
                {
                    position += Math.max(1, inc.getPositionIncrement());
                    tokens.add(new Token(position));
                }
                List<String> terms = tokens.get(tokens.size() - 1).terms;
                if (!terms.contains(term.toString()))
                    terms.add(term.toString());
            }
            ts.end();
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        return tokens;
    }

    protected static int wildcardAt(String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\')
                i++;
            else if (c == '*' || c == '?')
                return i;
        }
        return -1;
    }

    protected static int letters(String text, int end)
    {
        int n = 0;
        for (int i = 0; i < end; i++)
        {
            if (Character.isLetterOrDigit(text.charAt(i)))
                n++;
        }
        return n;
    }

    protected static class Token
    {
        final int position;
        final List<String> terms = new ArrayList<>(2);

        Token(int position)
        {
            this.position = position;
        }
    }
}
