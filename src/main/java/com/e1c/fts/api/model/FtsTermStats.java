/*
 * A term with the number of documents that contain it and its total number of occurrences.
 */
package com.e1c.fts.api.model;

public class FtsTermStats
{
    public final String term;
    public final int docFreq;
    public final long totalTermFreq;

    public FtsTermStats(String term, int docFreq, long totalTermFreq)
    {
        this.term = term;
        this.docFreq = docFreq;
        this.totalTermFreq = totalTermFreq;
    }
}
