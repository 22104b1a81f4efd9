/*
 * Builds the storage objects for one index. The schema storage reads its folder from the index
 * folders info through a method reference. The index storage is assembled from that schema storage
 * and a backup storage over the same folders. Each reader and writer supplier is called once for
 * every schema storage created.
 */
package com.e1c.fts.storage;

import com.e1c.fts.api.serialization.IFtsDocSchemaReader;
import com.e1c.fts.api.serialization.IFtsDocSchemaWriter;
import com.e1c.fts.api.storage.IFtsBackupStorage;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.fts.api.storage.IFtsSchemaStorage;
import com.e1c.fts.api.storage.IFtsStorageFactory;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

import java.util.Objects;
import java.util.function.Supplier;

@Stateless @IsFactory
public class FtsStorageFactory implements IFtsStorageFactory {

    protected Supplier<IFtsDocSchemaReader> docSchemaReader;
    protected Supplier<IFtsDocSchemaWriter> docSchemaWriter;

    public FtsStorageFactory(Supplier<IFtsDocSchemaReader> docSchemaReader,
            Supplier<IFtsDocSchemaWriter> docSchemaWriter) {
        this.docSchemaReader = Objects.requireNonNull(docSchemaReader);
        this.docSchemaWriter = Objects.requireNonNull(docSchemaWriter);
    }

    public IFtsBackupStorage createFtsBackupStorage(IFtsIndexFoldersInfo indexFolders) {
        return new FtsBackupStorage(indexFolders);
    }

    @Override
    public IFtsIndexStorage createFtsIndexStorage(IFtsIndexFoldersInfo indexFolders) {
        // The method reference defers resolving the schemas folder until each schema-storage
        // operation runs.
        IFtsSchemaStorage schemaStorage = createFtsSchemaStorage(indexFolders::getSchemasFolder);
        IFtsBackupStorage backupStorage = createFtsBackupStorage(indexFolders);
        return new FtsIndexStorage(indexFolders, backupStorage, schemaStorage);
    }

    public IFtsSchemaStorage createFtsSchemaStorage(Supplier<String> schemaStorageFolder) {
        // The schema storage rejects a null reader or writer, so both suppliers must return
        // non-null values.
        return new FtsSchemaStorage(schemaStorageFolder, docSchemaReader.get(), docSchemaWriter.get());
    }

}
