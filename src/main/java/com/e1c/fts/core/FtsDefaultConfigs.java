/*
 * Builds default configuration objects, returning a new instance on every call so callers may
 * change one without touching another. Most methods return objects as their constructors leave
 * them; the location, search engine and index configs get fields set.
 */
package com.e1c.fts.core;

import com.e1c.core.collection.LineList;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Str;
import com.e1c.fts.log.FtsLogManagerConfig;
import com.e1c.fts.storage.FtsDbPathPattern;
import com.e1c.lucene.search.engine.SearchEngineConfig;
import com.e1c.lucene.text.TextMarkupConfig;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

@Stateless
@IsFactory
public class FtsDefaultConfigs
{
    
    public FtsLocationConfig newFtsLocationConfig()
    {
        FtsLocationConfig cfg = new FtsLocationConfig();

        // Sets a single root folder: the full path that Fs.getFullPath gives for the relative name
        // sm-searcher-data.
        cfg.rootFolders = LineList.of(Fs.getFullPath("sm-searcher-data"));

        cfg.dbPathPattern = new FtsDbPathPattern(Str.arr("db", "?*"), 1);
        
        return cfg;
    }

    public FtsLogManagerConfig newFtsLogManagerConfig()
    {
        FtsLogManagerConfig cfg = new FtsLogManagerConfig();
        
        return cfg;
    }

    public FtsServerMonitoringConfig newFtsServerMonitoringConfig()
    {
        FtsServerMonitoringConfig cfg = new FtsServerMonitoringConfig();
        
        return cfg;
    }
    
    public SearchEngineConfig newSearchEngineConfig()
    {
        SearchEngineConfig cfg = new SearchEngineConfig();
        
        cfg.defaultContentField = "content";
        // Fragments use the field just set as the default content field, so both are content, and
        // editing the literal above changes both.
        cfg.fragCfg.fieldName = cfg.defaultContentField;
        // Each call of newTextMarkupConfig yields a new object, so the search engine and index
        // configs built here never share one markup config.
        cfg.textMarkupCfg = newTextMarkupConfig();
        
        return cfg;
    }

    public TextMarkupConfig newTextMarkupConfig()
    {
        TextMarkupConfig cfg = new TextMarkupConfig();
        
        return cfg;
    }
    
    public FtsQueryParserConfig newQueryParserConfig()
    {
        FtsQueryParserConfig cfg = new FtsQueryParserConfig();
        
        return cfg;
    }
    
    public FtsParamsOnlyFromConfig newParamsOnlyFromConfig()
    {        
        FtsParamsOnlyFromConfig cfg = new FtsParamsOnlyFromConfig();
        
        return cfg;
    }

    public FtsIndexWarmUpConfig newIndexWarmUpConfig()
    {
        FtsIndexWarmUpConfig cfg = new FtsIndexWarmUpConfig();
        
        return cfg;
    }
    
    public FtsSearcherConfig newFtsSearcherConfig()
    {
        FtsSearcherConfig cfg = new FtsSearcherConfig();
        
        return cfg;
    }

    public FtsIndexConfig newFtsIndexConfig()
    {
        FtsIndexConfig cfg = new FtsIndexConfig();
        
        // This markup config is separate from the one placed in newSearchEngineConfig.
        cfg.textMarkupCfg = newTextMarkupConfig();
        
        return cfg;
    }
    
}
