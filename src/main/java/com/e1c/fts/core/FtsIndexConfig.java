/*
 * Holds the tunable settings of a full-text index: commit batch limits, a document cache size,
 * text handling flags, the default language, a nested text markup config and lock-acquisition
 * timeouts for index operations. The constructor sets every default. clone copies the nested
 * markup config so that the copy's markup settings are a separate object.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.locale.LangCode;
import com.e1c.lucene.text.TextMarkupConfig;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;

@Dto
public class FtsIndexConfig extends SimpleConfig<FtsIndexConfig>
{
    public int maxDocsPerCommit;
    public int maxTextSizePerCommit;
    public int maxDocCacheSize;
    public int solidDocMaxSize;
    public boolean copyTitleToContent;
    
    @NotNull
    public LangCode defaultLanguage;

    public boolean allowReadMode;
    public TextMarkupConfig textMarkupCfg;

    public int closeIndexGetLockTimeout;
    public int freezeIndexGetLockTimeout;
    public int reindexGetLockTimeout;
    public int removeIndexGetLockTimeout;
    public int warmUpGetLockTimeout;
    
    public FtsIndexConfig()
    {
        maxDocsPerCommit = 150;
        // 10 * 1024 * 1024 = 10,485,760. The timeouts below work out to 1,200,000, 1,500,000,
        // 600,000, 1,200,000 and 3,000.
        maxTextSizePerCommit = 10 * 1024 * 1024;
        maxDocCacheSize = 100;
        solidDocMaxSize = 2 * 1024 * 1024;
        copyTitleToContent = false;
        defaultLanguage = LangCode.Empty;
        allowReadMode = true;
        
        textMarkupCfg = new TextMarkupConfig();
        closeIndexGetLockTimeout = 20 * 60 * 1000;
        freezeIndexGetLockTimeout = 25 * 60 * 1000;
        reindexGetLockTimeout = 10 * 60 * 1000;
        removeIndexGetLockTimeout = 20 * 60 * 1000;
        warmUpGetLockTimeout = 3 * 1000;
    }

    @Override
    public FtsIndexConfig clone()
    {
        var cfg = super.clone();
        // deep copy of the nested markup config
        if (cfg.textMarkupCfg != null) {
            cfg.textMarkupCfg = cfg.textMarkupCfg.clone();
        }
        return cfg;
    }

}
