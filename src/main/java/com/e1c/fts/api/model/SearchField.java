/*
 * A field searched in addition to the default one, with the boost of its matches.
 */
package com.e1c.fts.api.model;

public class SearchField
{
    public final String name;
    public final float boost;

    public SearchField(String name, float boost)
    {
        this.name = name;
        this.boost = boost;
    }
}
