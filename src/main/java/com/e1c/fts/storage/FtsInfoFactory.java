/*
 * Creates database finders and file-info objects, giving each one the same file-name encoder, and
 * giving each finder the same database path pattern, both supplied at construction.
 */
package com.e1c.fts.storage;

import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.text.Str;
import com.e1c.fts.api.storage.FtsDbLocation;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsDbFinder;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.fts.api.storage.IFtsInfoFactory;
import com.e1c.meta.Fast;
import com.e1c.meta.IsFactory;

import java.util.Objects;

@IsFactory
public class FtsInfoFactory implements IFtsInfoFactory {

    //= constructor parameters
    protected IFileNameEncoder fileNameEncoder;
    protected FtsDbPathPattern dbPathPattern;


    public FtsInfoFactory(FtsDbPathPattern dbPathPattern, IFileNameEncoder fileNameEncoder) {
        this.dbPathPattern = Objects.requireNonNull(dbPathPattern);
        this.fileNameEncoder = Objects.requireNonNull(fileNameEncoder);
    }

    /**
     * Convenience constructor that supplies a fixed default path pattern, so only the encoder has
     * to be given.
     */
    public FtsInfoFactory(IFileNameEncoder fileNameEncoder) {
        this(
                new FtsDbPathPattern(Str.arr("db", "?*"), 1),
                fileNameEncoder
        );
    }

    @Fast(10)
    @Override
    public IFtsDbFinder createDbFinder(String rootFolder) {
        // Each call builds a fresh finder for the given root, sharing the factory's encoder and
        // pattern.
        return new FtsDbFinder(fileNameEncoder, rootFolder, dbPathPattern);
    }

    /**
     * Both location-based overloads end here, after building a folders info with the factory's
     * encoder.
     */
    public IFtsDbFilesInfo createDbFilesInfo(IFtsDbFoldersInfo dbFoldersInfo) {
        return new FtsDbFilesInfo(dbFoldersInfo);
    }

    @Override
    public IFtsDbFilesInfo createDbFilesInfo(FtsDbLocation dbLocation) {
        final IFtsDbFoldersInfo dbFolders = new FtsDbFoldersInfo(dbLocation, fileNameEncoder);
        return createDbFilesInfo(dbFolders);
    }

    @Override
    public IFtsDbFilesInfo createDbFilesInfo(String dbName, String customDbPath) {
        final IFtsDbFoldersInfo dbFolders = new FtsDbFoldersInfo(dbName, customDbPath, fileNameEncoder);
        return createDbFilesInfo(dbFolders);
    }
}
