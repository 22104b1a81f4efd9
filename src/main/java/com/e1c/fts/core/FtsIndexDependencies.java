/*
 * Bundles the suppliers an index is built with: attribute converters, storage factory, document
 * schema reader and writer, converter finder factory and document converter. It releases them
 * together in close.
 */
package com.e1c.fts.core;

import com.e1c.base.ioc.SimpleDependencies;
import com.e1c.core.Close;
import com.e1c.fts.api.serialization.IFtsDocSchemaReader;
import com.e1c.fts.api.serialization.IFtsDocSchemaWriter;
import com.e1c.fts.api.storage.IFtsStorageFactory;
import com.e1c.fts.convert.FtsDocumentToLuceneConverter;
import com.e1c.lucene.convert.api.IConvertersFinderFactory;
import com.e1c.lucene.convert.api.IFtsAttrToFieldConverters;
import com.e1c.meta.Dto;

import java.util.function.Supplier;

@Dto
public class FtsIndexDependencies extends SimpleDependencies<FtsIndexDependencies> 
{
    public Supplier<IFtsAttrToFieldConverters> attrToFieldConverters;
    public Supplier<IFtsStorageFactory> storageFactory;
    public Supplier<IFtsDocSchemaReader> docSchemaReader;
    public Supplier<IFtsDocSchemaWriter> docSchemaWriter;
    public Supplier<IConvertersFinderFactory> convertersFinderFactory;
    public Supplier<FtsDocumentToLuceneConverter> ftsDocumentConverter;
    
    /**
     * Passes all six supplier fields to Close.closeAll in one call. A supplier field added to this
     * class is not closed unless it is also listed here.
     */
    public void close()
    {
        Close.closeAll(attrToFieldConverters, storageFactory, docSchemaReader, docSchemaWriter, convertersFinderFactory, ftsDocumentConverter);
    }

}
