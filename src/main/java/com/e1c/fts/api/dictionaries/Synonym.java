/*
 * One word (or phrase) of a synonym group.
 */
package com.e1c.fts.api.dictionaries;

public class Synonym
{
    public final String text;

    public Synonym(String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
