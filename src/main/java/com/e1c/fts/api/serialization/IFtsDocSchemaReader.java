/*
 * Reads a document schema saved under the given version.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.model.IFtsDocSchema;

import java.io.InputStream;

public interface IFtsDocSchemaReader
{
    IFtsDocSchema readSchema(InputStream is, int version);
}
