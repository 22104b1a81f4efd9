/*
 * Persists the document schemas of one index.
 */
package com.e1c.fts.api.storage;

import com.e1c.base.collection.ILineList;
import com.e1c.fts.api.model.IFtsDocSchema;

import java.util.Set;

/**
 * Saves and loads the document schemas of one index; each schema is told apart by an int version.
 */
public interface IFtsSchemaStorage
{
    void saveSchema(IFtsDocSchema schema);

    ILineList<IFtsDocSchema> loadSchemas();

    /**
     * Versions listed in skipVersions are left out of the result.
     */
    ILineList<IFtsDocSchema> loadSchemas(Set<Integer> skipVersions);

    boolean isSchemaExists(int schemaVersion);
}
