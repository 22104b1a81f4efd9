// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// matches of the terms of a query in an analysed text, written from its uses in this project.
package com.e1c.lucene.text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.ByteRunAutomaton;

final class TextMatches
{
    final Set<BytesRef> terms = new HashSet<>();
    final List<ByteRunAutomaton> patterns = new ArrayList<>();

    TextMatches(Query query)
    {
        query.visit(new QueryVisitor()
        {
            @Override
            public void consumeTerms(Query q, Term... ts)
            {
                for (Term t : ts)
                    terms.add(BytesRef.deepCopyOf(t.bytes()));
            }

            @Override
            public void consumeTermsMatching(Query q, String field, Supplier<ByteRunAutomaton> automaton)
            {
                patterns.add(automaton.get());
            }

            @Override
            public QueryVisitor getSubVisitor(BooleanClause.Occur occur, Query parent)
            {
                return occur == BooleanClause.Occur.MUST_NOT ? QueryVisitor.EMPTY_VISITOR : this;
            }
        });
    }

    boolean matches(BytesRef term)
    {
        if (terms.contains(term))
            return true;
        for (ByteRunAutomaton a : patterns)
        {
            if (a.run(term.bytes, term.offset, term.length))
                return true;
        }
        return false;
    }

    // Sorted, non-overlapping [start, end) ranges of the matching tokens.
    List<int[]> find(Analyzer analyzer, String text)
    {
        List<int[]> result = new ArrayList<>();
        if (terms.isEmpty() && patterns.isEmpty())
            return result;
        try (TokenStream ts = analyzer.tokenStream("", text))
        {
            TermToBytesRefAttribute term = ts.addAttribute(TermToBytesRefAttribute.class);
            OffsetAttribute offset = ts.addAttribute(OffsetAttribute.class);
            ts.reset();
            while (ts.incrementToken())
            {
                if (matches(term.getBytesRef()))
                    result.add(new int[] { offset.startOffset(), offset.endOffset() });
            }
            ts.end();
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        result.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(b[1], a[1]));
        List<int[]> merged = new ArrayList<>();
        for (int[] r : result)
        {
            int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && r[0] < last[1])
                last[1] = Math.max(last[1], r[1]);
            else
                merged.add(r);
        }
        return merged;
    }
}
