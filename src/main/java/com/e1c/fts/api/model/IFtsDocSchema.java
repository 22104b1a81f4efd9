/*
 * Schema of the documents of an index version: definitions of attributes and text fields, by id.
 */
package com.e1c.fts.api.model;

import com.e1c.base.collection.IReadMap;
import com.e1c.meta.ReturnNull;

public interface IFtsDocSchema
{
    IFtsSchemaId getId();

    IReadMap<String, FtsAttrDef> getAttrs();

    IReadMap<String, FtsFieldDef> getFields();

    @ReturnNull
    FtsAttrDef getAttr(String id);

    boolean hasUniqueKey();

    /** A builder that starts from a copy of this schema. */
    IBuilder copy();

    /** The same definitions under another version of the same index. */
    IFtsDocSchema changeVersion(int version);

    interface IBuilder
    {
        IBuilder putAttr(FtsAttrDef attr);

        IFtsDocSchema get();
    }
}
