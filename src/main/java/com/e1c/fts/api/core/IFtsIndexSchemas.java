/*
 * Versioned document schemas of one index.
 */
package com.e1c.fts.api.core;

import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.meta.ReturnNull;

public interface IFtsIndexSchemas
{
    @ReturnNull
    IFtsDocSchema getSchema(int version);

    @ReturnNull
    IFtsDocSchema getLastSchema();

    /** Registers the schema under the next version, or gives an equal one already known. */
    IFtsDocSchema registerSchema(IFtsDocSchema schema);

    IFtsDocSchema removeSchema(IFtsDocSchema schema);

    @ReturnNull
    IFtsDocSchema findMatchingSchema(IFtsDocSchema schema);

    @ReturnNull
    IFtsDocSchema findNearestSchema(IFtsDocSchema schema);

    boolean contains(IFtsDocSchema schema);

    /** Types an attribute has had in all versions. */
    FtsType[] getAttrTypes(String attrId);
}
