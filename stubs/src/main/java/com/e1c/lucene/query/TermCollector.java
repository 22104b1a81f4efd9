// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// collects the terms and patterns a query searches for, written from its uses in this project.
package com.e1c.lucene.query;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.util.automaton.ByteRunAutomaton;

public class TermCollector
{
    protected final Set<String> terms = new LinkedHashSet<>();
    protected final Set<String> patterns = new LinkedHashSet<>();

    public synchronized void addTerms(Query query)
    {
        query.visit(new QueryVisitor()
        {
            @Override
            public void consumeTerms(Query q, Term... found)
            {
                for (Term t : found)
                    terms.add(t.text());
            }

            @Override
            public void consumeTermsMatching(Query q, String field, Supplier<ByteRunAutomaton> automaton)
            {
                patterns.add(q.toString(field));
            }

            @Override
            public QueryVisitor getSubVisitor(BooleanClause.Occur occur, Query parent)
            {
                return occur == BooleanClause.Occur.MUST_NOT ? QueryVisitor.EMPTY_VISITOR : this;
            }
        });
    }

    public synchronized String[] copyTerms()
    {
        return terms.toArray(new String[0]);
    }

    public synchronized String[] copyPatterns()
    {
        return patterns.toArray(new String[0]);
    }
}
