/*
 * The most frequent terms of a field in a database, most frequent first.
 */
package com.e1c.fts.api.model;

public class FtsHighFreqTerms
{
    public String dbName;
    public String field;
    public FtsTermStats[] terms = new FtsTermStats[0];
}
