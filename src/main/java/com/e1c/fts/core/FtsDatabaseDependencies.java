/*
 * Holds the dependencies a full-text database uses: each factory or service sits behind a
 * supplier, next to the searcher and root dependency holders. A copy gets its own searcher holder,
 * and closing releases everything except the root holder.
 */
package com.e1c.fts.core;

import com.e1c.base.concurrent.ITaskExecutor;
import com.e1c.base.ioc.SimpleDependencies;
import com.e1c.core.Close;
import com.e1c.fts.api.changes.IFtsChangeLogFactory;

import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class FtsDatabaseDependencies extends SimpleDependencies<FtsDatabaseDependencies>
{
    public FtsSearcherDependencies searcherDeps;
    
    public FtsRootDependencies rootDeps; 
    
    public Supplier<FtsIndexFactory> indexFactory;    
    
    public Supplier<FtsSearcherFactory> searcherFactory;    
    
    public Supplier<ExecutorService> parallelSearch;
    
    public Supplier<AnalyzerMapFactory> analyzerMapFactory;
    
    public Supplier<ITaskExecutor> taskExecutor;  
    
    public Supplier<IFtsChangeLogFactory> changeLogFactory;  
    
    @Override
    public FtsDatabaseDependencies clone()
    {
        FtsDatabaseDependencies cfg = super.clone();
        
        // The copy's searcher holder is replaced by a clone of it; a null searcherDeps throws
        // NullPointerException here.
        cfg.searcherDeps = cfg.searcherDeps.clone();
        
        return cfg;
    }
    
    public void close()
    {
        // rootDeps is not passed, so closing leaves it open.
        Close.closeAll(
                searcherDeps,
                indexFactory,
                searcherFactory, 
                parallelSearch, 
                analyzerMapFactory, 
                taskExecutor,
                changeLogFactory
                );
    }
    
}
