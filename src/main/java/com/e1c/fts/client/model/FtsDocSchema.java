/*
 * A document schema: its id and the attribute and field definitions in their declared order.
 * Immutable; copy gives a builder, changeVersion a schema with the same definitions.
 */
package com.e1c.fts.client.model;

import com.e1c.base.collection.IReadMap;
import com.e1c.core.collection.ReadMap;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsFieldDef;
import com.e1c.fts.api.model.FtsSchemaId;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsSchemaId;
import com.e1c.meta.Immutable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable because the constructor copies the given maps into unmodifiable insertion-ordered
 * maps, so later edits to the caller's maps do not show through; copy and changeVersion build new
 * instances rather than changing this one.
 */
@Immutable
public class FtsDocSchema implements IFtsDocSchema
{
    protected final IFtsSchemaId id;
    protected final Map<String, FtsAttrDef> attrs;
    protected final Map<String, FtsFieldDef> fields;

    public FtsDocSchema(IFtsSchemaId id, Map<String, FtsAttrDef> attrs, Map<String, FtsFieldDef> fields)
    {
        this.id = id;
        this.attrs = Collections.unmodifiableMap(new LinkedHashMap<>(attrs));
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    @Override
    public IFtsSchemaId getId()
    {
        return id;
    }

    @Override
    public IReadMap<String, FtsAttrDef> getAttrs()
    {
        return ReadMap.of(attrs);
    }

    @Override
    public IReadMap<String, FtsFieldDef> getFields()
    {
        return ReadMap.of(fields);
    }

    @Override
    public FtsAttrDef getAttr(String attrId)
    {
        return attrs.get(attrId);
    }

    @Override
    public boolean hasUniqueKey()
    {
        // False for a schema with no attributes.
        return attrs.values().stream().anyMatch(a -> a.uniqueKey);
    }

    @Override
    public IBuilder copy()
    {
        Map<String, FtsAttrDef> newAttrs = new LinkedHashMap<>(attrs);
        return new IBuilder()
        {
            @Override
            public IBuilder putAttr(FtsAttrDef attr)
            {
                // An existing id is replaced in place: LinkedHashMap keeps the key's first
                // position, so the attribute order stays the same.
                newAttrs.put(attr.id, attr);
                return this;
            }

            @Override
            public IFtsDocSchema get()
            {
                // Each get builds a new schema from the current attributes; since the constructor
                // copies them, later putAttr calls do not change schemas already returned. The id
                // and fields are taken from the original schema.
                return new FtsDocSchema(id, newAttrs, fields);
            }
        };
    }

    @Override
    public IFtsDocSchema changeVersion(int version)
    {
        // Only the version changes; the index name is kept and the definitions are copied again by
        // the constructor.
        return new FtsDocSchema(new FtsSchemaId(id.getIndexName(), version), attrs, fields);
    }

    @Override
    public String toString()
    {
        return id + " " + attrs.values() + " " + fields.values();
    }
}
