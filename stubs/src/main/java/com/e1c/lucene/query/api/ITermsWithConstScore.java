// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// terms whose queries get a constant score, written from its uses in this project.
package com.e1c.lucene.query.api;

public interface ITermsWithConstScore
{
    ITermsWithConstScore Empty = term -> false;

    boolean needConstScore(String term);
}
