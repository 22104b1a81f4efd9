/*
 * Document schemas of all indices of a database.
 */
package com.e1c.fts.api.core;

import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsSchemaId;
import com.e1c.meta.ReturnNull;

import java.util.Enumeration;

public interface IFtsDatabaseSchemas
{
    /**
     * Returns null for an id that has no schema.
     */
    @ReturnNull
    IFtsDocSchema getSchema(IFtsSchemaId id);

    /**
     * Gives the versioned schema set of a single index.
     */
    IFtsIndexSchemas getIndexSchemas(String indexName);

    /**
     * Yields one schema set per index.
     */
    Enumeration<IFtsIndexSchemas> getAllSchemas();
}
