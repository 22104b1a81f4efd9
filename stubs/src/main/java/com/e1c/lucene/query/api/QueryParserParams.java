// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// per-request settings of a query parser, written from its uses in this project.
package com.e1c.lucene.query.api;

import com.e1c.fts.api.model.SearchField;
import com.e1c.lucene.convert.api.IConvertersFinder;

import org.apache.lucene.analysis.Analyzer;

public class QueryParserParams
{
    public Analyzer stemQueryAnalyzer;
    public ITermsWithConstScore termsWithConstScore;
    public IFieldChecker fieldChecker;
    public IQueryAdjuster queryAdjuster;
    public SearchField[] additionSearchFields;
    public IConvertersFinder convertersFinder;

    public static QueryParserParams of(Analyzer stemQueryAnalyzer)
    {
        QueryParserParams p = new QueryParserParams();
        p.stemQueryAnalyzer = stemQueryAnalyzer;
        return p;
    }

    public QueryParserParams setTermsWithConstScore(ITermsWithConstScore terms)
    {
        this.termsWithConstScore = terms;
        return this;
    }

    public QueryParserParams setFieldChecker(IFieldChecker fieldChecker)
    {
        this.fieldChecker = fieldChecker;
        return this;
    }

    public QueryParserParams setQueryAdjuster(IQueryAdjuster queryAdjuster)
    {
        this.queryAdjuster = queryAdjuster;
        return this;
    }

    public QueryParserParams setAdditionSearchFields(SearchField[] fields)
    {
        this.additionSearchFields = fields;
        return this;
    }

    public QueryParserParams setConvertersFinder(IConvertersFinder convertersFinder)
    {
        this.convertersFinder = convertersFinder;
        return this;
    }
}
