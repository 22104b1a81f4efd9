/*
 * Top-level configuration built from a defaults factory. It holds location, logging, config-only
 * parameters, index warm-up, monitoring, and a database config assembled from index, searcher,
 * query parser, search engine and warm-up settings. After assembly, updateParametersByHierarchy
 * copies shared values down so the nested configs agree. The copy constructor and clone deep-copy
 * each part.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.fts.log.FtsLogManagerConfig;
import com.e1c.lucene.search.engine.SearchEngineConfig;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;

@Dto
public class FtsConfigs extends SimpleConfig<FtsConfigs>
{
   @NotNull 
   public final FtsLocationConfig location;
   
   @NotNull 
   public final FtsLogManagerConfig logConfig;
   
   @NotNull
   public final FtsDatabaseConfig dbConfig;
   
   @NotNull 
   public final FtsParamsOnlyFromConfig onlyFromConfig; 
   
   @NotNull 
   public final FtsIndexWarmUpConfig warmUpConfig; 
   
   @NotNull 
   public final FtsServerMonitoringConfig monitoringConfig;
   
   public
   FtsConfigs(FtsDefaultConfigs configs)
   {
      location = configs.newFtsLocationConfig();
      onlyFromConfig = configs.newParamsOnlyFromConfig();
      // In a freshly built instance this object is also dbConfig.warmUpConfig, so changes through
      // either reference affect both.
      warmUpConfig = configs.newIndexWarmUpConfig();
      logConfig = configs.newFtsLogManagerConfig();
      monitoringConfig = configs.newFtsServerMonitoringConfig();

      FtsQueryParserConfig queryParserConfig = configs.newQueryParserConfig();
      FtsSearcherConfig searcherConfig = configs.newFtsSearcherConfig();
      SearchEngineConfig searchEngineConfig = configs.newSearchEngineConfig();
      FtsIndexConfig indexConfig = configs.newFtsIndexConfig();
      
      dbConfig = new FtsDatabaseConfig();
      dbConfig.indexConfig = indexConfig;
      dbConfig.searcherConfig = searcherConfig;
      dbConfig.queryParserConfig = queryParserConfig;
      dbConfig.searchEngineCfg = searchEngineConfig;
      dbConfig.warmUpConfig = warmUpConfig;
      
      // Must run after dbConfig's nested configs are assigned, since it reads and writes all of
      // them.
      updateParametersByHierarchy();
   }

   // Propagates shared settings from the parent configs to the nested ones
   public void
   updateParametersByHierarchy()
   {
      dbConfig.searcherConfig.defaultContentField = dbConfig.queryParserConfig.defaultSearchField;
      dbConfig.searchEngineCfg.defaultContentField = dbConfig.queryParserConfig.defaultSearchField;
      dbConfig.searchEngineCfg.titleField = dbConfig.searcherConfig.titleField;
      // Reads the defaultContentField set two lines above, so the fragment field ends up as the
      // query parser's default search field; reordering these lines would break that.
      dbConfig.searchEngineCfg.fragCfg.fieldName = dbConfig.searchEngineCfg.defaultContentField;
      dbConfig.searchEngineCfg.fragCfg.maxDocCharsToAnalyze = dbConfig.indexConfig.solidDocMaxSize;
      dbConfig.searchEngineCfg.textMarkupCfg = dbConfig.indexConfig.textMarkupCfg;
   }
   
   /**
    * Does not rerun updateParametersByHierarchy; the propagated values are carried over by the
    * clones.
    */
   public FtsConfigs(FtsConfigs cfg)
   {
      location = cfg.location.clone();
      logConfig = cfg.logConfig.clone();
      dbConfig = cfg.dbConfig.clone();
      onlyFromConfig = cfg.onlyFromConfig.clone();
      // After cloning, warmUpConfig and dbConfig.warmUpConfig are separate copies, unlike in an
      // instance made from defaults.
      warmUpConfig = cfg.warmUpConfig.clone();
      monitoringConfig = cfg.monitoringConfig.clone();
   }
   
   @Override
   public FtsConfigs
   clone()
   { return new FtsConfigs(this); }
}
