/*
 * Creates the default parser collaborators (standard analyzers without stop words, no synonyms,
 * no aliases) and a query parser per request.
 */
package com.e1c.fts.parsers;

import com.e1c.lucene.query.FieldAliasesEmpty;
import com.e1c.lucene.query.QueryFactory;
import com.e1c.lucene.query.WordSynonymsEmpty;
import com.e1c.lucene.query.api.IQueryParser;
import com.e1c.lucene.query.api.QueryParserParams;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * The cfg argument is not read when building the defaults, so the same collaborators come back for
 * any settings. Only the parser built by createLucene1cParser combines cfg with them.
 */
public class Lucene1cParserFactory
{
    public Lucene1cParserDeps createLucene1cParserDeps(Lucene1cParserConfig cfg)
    {
        // A single StandardAnalyzer with an empty stop-word set backs both suppliers below. Strict
        // and stemming analysis are therefore identical here, and every get() returns this same
        // instance rather than a new analyzer.
        Analyzer analyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET);
        Lucene1cParserDeps deps = new Lucene1cParserDeps();
        deps.strictAnalyzer = () -> analyzer;
        deps.stemAnalyzer = () -> analyzer;
        deps.wordSynonyms = () -> WordSynonymsEmpty.Instance;
        deps.fieldAliases = () -> FieldAliasesEmpty.Instance;
        return deps;
    }

    /**
     * Each call returns a new Lucene1cParser; nothing is cached, so per-request params and the
     * query factory never leak between requests.
     */
    public IQueryParser createLucene1cParser(Lucene1cParserConfig cfg, Lucene1cParserDeps deps,
        QueryParserParams params, QueryFactory queryFactory)
    {
        return new Lucene1cParser(cfg, deps, params, queryFactory);
    }
}
