/*
 * Index name and version of a document schema.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Immutable;

import java.util.Objects;

/**
 * An immutable index-name and version pair that implements IFtsSchemaId. The name must be
 * non-null, and toString writes it as "name:version". nextVersion derives the id of the following
 * version of the same index from any IFtsSchemaId.
 */
@Immutable
public class FtsSchemaId implements IFtsSchemaId
{
    protected final String indexName;
    protected final int version;

    public FtsSchemaId(String indexName, int version)
    {
        this.indexName = Objects.requireNonNull(indexName);
        this.version = version;
    }

    public static FtsSchemaId nextVersion(IFtsSchemaId id)
    {
        // Example: an id with index "docs" and version 3 gives "docs:4".
        return new FtsSchemaId(id.getIndexName(), id.getSchemaVersion() + 1);
    }

    @Override
    public String getIndexName()
    {
        return indexName;
    }

    @Override
    public int getSchemaVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        return indexName + ":" + version;
    }
}
