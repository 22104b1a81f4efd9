// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// one search request to the search engine and its builder, written from its uses in this project.
package com.e1c.lucene.search.engine;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.IReadList;
import com.e1c.base.collection.IReadSet;
import com.e1c.base.time.Duration;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.meta.Immutable;
import com.e1c.meta.Nullable;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

@Immutable
public class SearchEngineQuery
{
    public final Query query;
    public final Analyzer highlightAnalyzer;
    @Nullable
    public final FragmentConfig fragmentConfig;
    public final IReadList<ISharedRef<IndexSearcher>> searchers;
    public final Set<String> fieldsToLoad;
    public final boolean needFragments;
    @Nullable
    public final Duration searchTimeout;
    public final boolean needTitles;
    public final boolean titleFromContent;
    public final int skip;
    public final int take;
    public final boolean useSpanNearQueryLimits;
    public final boolean multiThreadSearch;
    public final boolean newMultiTermConstScores;
    public final boolean noScoring;

    protected SearchEngineQuery(Builder b)
    {
        this.query = Objects.requireNonNull(b.query);
        this.highlightAnalyzer = b.highlightAnalyzer;
        this.fragmentConfig = b.fragmentConfig;
        this.searchers = Objects.requireNonNull(b.searchers);
        this.fieldsToLoad = new HashSet<>();
        if (b.fieldsToLoad != null)
            b.fieldsToLoad.forEach(fieldsToLoad::add);
        this.needFragments = b.needFragments;
        this.searchTimeout = b.searchTimeout;
        this.needTitles = b.needTitles;
        this.titleFromContent = b.titleFromContent;
        this.skip = Math.max(0, b.skip);
        this.take = Math.max(0, b.take);
        this.useSpanNearQueryLimits = b.useSpanNearQueryLimits;
        this.multiThreadSearch = b.multiThreadSearch;
        this.newMultiTermConstScores = b.newMultiTermConstScores;
        this.noScoring = b.noScoring;
    }

    public static class Builder
    {
        protected Query query;
        protected Analyzer highlightAnalyzer;
        protected FragmentConfig fragmentConfig;
        protected IReadList<ISharedRef<IndexSearcher>> searchers;
        protected IReadSet<String> fieldsToLoad;
        protected boolean needFragments;
        protected Duration searchTimeout;
        protected boolean needTitles;
        protected boolean titleFromContent;
        protected int skip;
        protected int take = 100;
        protected boolean useSpanNearQueryLimits = true;
        protected boolean multiThreadSearch;
        protected boolean newMultiTermConstScores = true;
        protected boolean noScoring;

        public Builder setQuery(Query query)
        {
            this.query = query;
            return this;
        }

        public Builder setHighlightAnalyzer(Analyzer analyzer)
        {
            this.highlightAnalyzer = analyzer;
            return this;
        }

        public Builder setFragmentConfig(@Nullable FragmentConfig cfg)
        {
            this.fragmentConfig = cfg;
            return this;
        }

        public Builder setSearchers(IReadList<ISharedRef<IndexSearcher>> searchers)
        {
            this.searchers = searchers;
            return this;
        }

        public Builder setFieldsToLoad(IReadSet<String> fields)
        {
            this.fieldsToLoad = fields;
            return this;
        }

        public Builder setNeedFragments(boolean need)
        {
            this.needFragments = need;
            return this;
        }

        public Builder setSearchTimeout(@Nullable Duration timeout)
        {
            this.searchTimeout = timeout;
            return this;
        }

        public Builder setNeedTitles(boolean need)
        {
            this.needTitles = need;
            return this;
        }

        public Builder setTitleFromContent(boolean fromContent)
        {
            this.titleFromContent = fromContent;
            return this;
        }

        public Builder setSkipTake(int skip, int take)
        {
            this.skip = skip;
            this.take = take;
            return this;
        }

        public Builder setUseSpanNearQueryLimits(boolean use)
        {
            this.useSpanNearQueryLimits = use;
            return this;
        }

        public Builder setMultiThreadSearch(boolean multiThread)
        {
            this.multiThreadSearch = multiThread;
            return this;
        }

        public Builder setNewMultiTermConstScores(boolean constScores)
        {
            this.newMultiTermConstScores = constScores;
            return this;
        }

        public Builder setNoScoring(boolean noScoring)
        {
            this.noScoring = noScoring;
            return this;
        }

        public SearchEngineQuery build()
        {
            return new SearchEngineQuery(this);
        }
    }
}
