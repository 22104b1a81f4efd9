/*
 * An attribute came with a type other than the one the schema gives it.
 */
package com.e1c.fts.api.exception;

import com.e1c.fts.api.model.FtsType;

public class FtsCanNotMatchTypeWithSchema extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsCanNotMatchTypeWithSchema(FtsType docType, FtsType schemaType, String attrId)
    {
        super("Attribute type " + docType + " does not match the schema type " + schemaType + ". Attribute: " + attrId);
    }
}
