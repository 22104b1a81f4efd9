/*
 * Configuration of where index databases live, with applyFrom assigning both field references from
 * another instance and returning this for chaining.
 */
package com.e1c.fts.core;

import com.e1c.base.collection.IReadList;
import com.e1c.base.config.SimpleConfig;
import com.e1c.fts.storage.FtsDbPathPattern;

public class FtsLocationConfig extends SimpleConfig<FtsLocationConfig> {

    public IReadList<String>   rootFolders;
    public FtsDbPathPattern    dbPathPattern;

    public FtsLocationConfig applyFrom(FtsLocationConfig cfg) {
        this.rootFolders = cfg.rootFolders;
        this.dbPathPattern = cfg.dbPathPattern;

        return this;
    }
}
