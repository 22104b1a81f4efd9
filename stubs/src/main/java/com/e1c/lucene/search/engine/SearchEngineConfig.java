// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// settings of the search engine, written from its uses in this project.
package com.e1c.lucene.search.engine;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.time.Duration;
import com.e1c.lucene.search.rewriters.MultiTermQueryLimits;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.lucene.text.TextMarkupConfig;
import com.e1c.meta.Dto;

@Dto
public class SearchEngineConfig extends SimpleConfig<SearchEngineConfig>
{
    public String defaultContentField = "content";
    public String titleField = "title";
    public FragmentConfig fragCfg = new FragmentConfig();
    public TextMarkupConfig textMarkupCfg = new TextMarkupConfig();
    // Zero: no time limit.
    public Duration searchTimeout = Duration.ZERO;
    public MultiTermQueryLimits spanNearQueryLimits = new MultiTermQueryLimits();

    @Override
    public SearchEngineConfig clone()
    {
        SearchEngineConfig cfg = super.clone();
        if (cfg.fragCfg != null)
            cfg.fragCfg = cfg.fragCfg.clone();
        if (cfg.textMarkupCfg != null)
            cfg.textMarkupCfg = cfg.textMarkupCfg.clone();
        if (cfg.spanNearQueryLimits != null)
            cfg.spanNearQueryLimits = cfg.spanNearQueryLimits.clone();
        return cfg;
    }
}
