/*
 * Writes a document schema.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.model.IFtsDocSchema;

import java.io.OutputStream;

/**
 * Writes a schema to a stream; no version is passed here, while IFtsDocSchemaReader takes one when
 * reading.
 */
public interface IFtsDocSchemaWriter
{
    void writeSchema(OutputStream os, IFtsDocSchema schema);
}
