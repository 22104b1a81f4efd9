/*
 * The document schema defines no unique key attribute.
 */
package com.e1c.fts.api.exception;

public class FtsUniqueKeyNotFoundInSchema extends FtsNotFoundException
{
    private static final long serialVersionUID = 1L;

    public FtsUniqueKeyNotFoundInSchema()
    {
        this("Can not find any unique key in schema.");
    }

    public FtsUniqueKeyNotFoundInSchema(String message)
    {
        super(message);
    }
}
