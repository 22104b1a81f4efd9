/*
 * Parameters of an existing database, as kept in its info file.
 */
package com.e1c.fts.api.core;

public class FtsDbParams extends FtsDbInitParams
{
    public FtsDbParams(String dbName)
    {
        super(dbName);
    }

    public FtsDbParams(FtsDbInitParams src)
    {
        super(src);
    }

    @Override
    public FtsDbParams clone()
    {
        return (FtsDbParams) super.clone();
    }
}
