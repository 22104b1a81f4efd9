/*
 * Bundles, as a data object, the suppliers of the services a full-text searcher needs: the search
 * engine factory, query adjusting and field checking, field-to-attribute and value converters,
 * field aliases, text highlighting and query syntax repair. The caller fills the public supplier
 * fields before use, and close releases them together.
 */
package com.e1c.fts.core;

import com.e1c.base.ioc.SimpleDependencies;
import com.e1c.core.Close;
import com.e1c.lucene.convert.api.IConvertersFinderFactory;
import com.e1c.lucene.convert.api.IFieldToFtsAttrConverters;
import com.e1c.lucene.convert.api.IFtsFieldConvertersProvider;
import com.e1c.lucene.query.api.IFieldAliases;
import com.e1c.lucene.query.api.IFieldCheckerFactory;
import com.e1c.lucene.query.api.IQueryAdjusterFactory;
import com.e1c.lucene.query.api.IQuerySyntaxRepairman;
import com.e1c.lucene.text.api.ITextHighlighterFactory;
import com.e1c.meta.Dto;

import java.util.function.Supplier;

@Dto
public class FtsSearcherDependencies extends SimpleDependencies<FtsSearcherDependencies> {
    public Supplier<SearchEngineFactory> searchEngineFactory;
    public Supplier<IQueryAdjusterFactory> queryAdjusterFactory;
    public Supplier<IFieldToFtsAttrConverters> fieldToAttrConverters;
    public Supplier<IFtsFieldConvertersProvider> valueConverters;
    public Supplier<IConvertersFinderFactory> convertersFinderFactory;
    public Supplier<IFieldCheckerFactory> fieldCheckerFactory;
    public Supplier<IFieldAliases> fieldAliases;
    public Supplier<ITextHighlighterFactory> highlighterFactory;
    public Supplier<IQuerySyntaxRepairman> syntaxRepairman;

    /**
     * Passes every one of the nine supplier fields to Close.closeAll in a single call, so a new
     * field must be added here as well.
     */
    public void close() {
        Close.closeAll(this.searchEngineFactory, this.queryAdjusterFactory, this.fieldToAttrConverters,
                this.valueConverters, this.convertersFinderFactory, this.fieldCheckerFactory, this.fieldAliases,
                this.highlighterFactory, this.syntaxRepairman);
    }
}
