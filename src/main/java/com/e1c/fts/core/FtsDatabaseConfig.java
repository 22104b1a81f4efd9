/*
 * Database-level settings: nested index, searcher, query-parser, search-engine, merge and warm-up
 * configs, plus preload, free-space thresholds, default tokenizer and close timeout. The
 * constructor fills defaults, and clone replaces each nested config with its own copy so a clone
 * can be edited without touching the source.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.time.Duration;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.lucene.search.engine.SearchEngineConfig;
import com.e1c.meta.NotNull;
import com.e1c.meta.Nullable;

public class FtsDatabaseConfig extends SimpleConfig<FtsDatabaseConfig>
{
   @NotNull
   public FtsIndexConfig indexConfig;
   
   @NotNull
   public FtsSearcherConfig searcherConfig;
   
   @NotNull
   public FtsQueryParserConfig queryParserConfig;
   
   public SearchEngineConfig searchEngineCfg;
   
   /**
    * The only nested config documented as nullable; clone skips it when null.
    */
   @Nullable
   public FtsDbMergeManagerConfig mergeConfig;
   
   public FtsIndexWarmUpConfig warmUpConfig;

   public boolean preloadIndices;
   public int minFreeSpacePercent;
   public int minFreeSpaceInGigaBytes;

   public FtsTokenizer defaultTokenizer;
   
   public Duration closeTimeout;
   
   public
   FtsDatabaseConfig()
   {
      indexConfig = new FtsIndexConfig();
      searcherConfig = new FtsSearcherConfig();
      queryParserConfig = new FtsQueryParserConfig();
      searchEngineCfg = new SearchEngineConfig();
      mergeConfig = new FtsDbMergeManagerConfig();
      warmUpConfig = new FtsIndexWarmUpConfig();
      preloadIndices = true;
      minFreeSpacePercent = 10;
      minFreeSpaceInGigaBytes = 25;
      defaultTokenizer = FtsTokenizer.DecomposeStd;
      closeTimeout = Duration.ofMinutes(30L);
   }
   
   @Override
   public FtsDatabaseConfig
   clone()
   {
      FtsDatabaseConfig cfg = super.clone();
      // These four are cloned without null checks, so indexConfig, searcherConfig,
      // queryParserConfig and searchEngineCfg must be non-null when clone is called.
      cfg.indexConfig = cfg.indexConfig.clone();
      cfg.searcherConfig = cfg.searcherConfig.clone();
      cfg.queryParserConfig = cfg.queryParserConfig.clone();
      cfg.searchEngineCfg = cfg.searchEngineCfg.clone();
      if (cfg.mergeConfig != null)
         cfg.mergeConfig = cfg.mergeConfig.clone();
      if (cfg.warmUpConfig != null)
         cfg.warmUpConfig = cfg.warmUpConfig.clone();
      return cfg;
   }
}
