/*
 * Turns a set of index parameters into an IFtsIndexFactory. Each createFtsIndex call builds a new
 * FtsIndex for the given folders, using the captured params and the one dependencies object held
 * here.
 */
package com.e1c.fts.core;

import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexFactory;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.meta.Immutable;
import com.e1c.meta.IsFactory;
import com.e1c.meta.NotNull;
import com.e1c.meta.Threadsafe;

import java.util.Objects;

@Threadsafe
@IsFactory
@Immutable
public class FtsIndexFactory
{
    @NotNull
    protected FtsIndexDependencies indexDeps;
    
    public FtsIndexFactory(FtsIndexDependencies indexDeps)
    {
        // A null dependencies object fails here with NullPointerException, rather than later
        // during index creation.
        this.indexDeps = Objects.requireNonNull(indexDeps);
    }
    
    public IFtsIndexFactory createIndexFactory(FtsIndexParams params) 
    {
        return new IFtsIndexFactory() 
        {
            @Override
            public IFtsIndex createFtsIndex(IFtsIndexFoldersInfo indexFolders) 
            {
                return new FtsIndex(indexFolders, params, FtsIndexFactory.this.indexDeps);
            }
        };
    }
    
}
